/*
 * Stream and file helpers: reading a stream into a String, Java serialization to and from files
 * and byte arrays, one private file holding ad HTML, and a string list kept in the default
 * SharedPreferences as a count plus numbered keys. Failures are logged or printed and reported as
 * null or false rather than thrown.
 */
package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortafen.m2m.internal.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public final class IoUtil {

    private final static String TAG = "inmarket." + IoUtil.class.getCanonicalName();

    private IoUtil() { }

    /**
     * Reads in 1024-char chunks with the platform default charset, keeps line endings as they are
     * and closes the stream; an empty stream gives an empty string, and an IOException gives null.
     */
    public static String readIntoString(InputStream inputStream) {
        try {


            Reader in = new InputStreamReader(new BufferedInputStream(inputStream));
            try {
                char[] buffer = new char[1024];
                StringBuilder out = new StringBuilder();

                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.append(buffer, 0, count);
                }

                return out.toString();

            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return null;

    }

    /**
     * createNewFile makes the file if absent and FileOutputStream truncates an existing one, so
     * the file holds just this object; closing the object stream closes the file stream too, and
     * the second close has no further effect.
     */
    public static void serializeObject(File file, Serializable object) {
        ObjectOutputStream objectOutput = null;
        FileOutputStream filesOutput = null;
        try {
            try {
                file.createNewFile();
                filesOutput = new FileOutputStream(file);
                objectOutput = new ObjectOutputStream(filesOutput);

                objectOutput.writeObject(object);
            } finally {
                if (objectOutput != null) objectOutput.close();
                if (filesOutput != null) filesOutput.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
        }
    }

    public static byte[] serializeObject(Serializable object) {
        ByteArrayOutputStream ous = null;
        ObjectOutputStream out = null;
        try {
            try {
                ous = new ByteArrayOutputStream();
                out = new ObjectOutputStream(ous);
                out.writeObject(object);
                return ous.toByteArray();
            } finally {
                if (out != null) out.close();
                if (ous != null) ous.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
            return null;
        }
    }

    /**
     * Returns the object read from file, or null when the file is missing, corrupt or names an
     * unknown class.
     */
    public static Object deserializeObject(File file) {
        ObjectInputStream objectInput = null;
        FileInputStream fileInput = null;
        try {
            try {
                fileInput = new FileInputStream(file);
                objectInput = new ObjectInputStream(fileInput);

                return objectInput.readObject();
            } finally {
                if (objectInput != null) objectInput.close();
                if (fileInput != null) fileInput.close();
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return null;
    }

    /**
     * Like the file overload, but for bytes: any failure leaves object null, so null is returned.
     */
    public static Object deserializeObject(byte[] data) {
        Object object = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            object = in.readObject();
            in.close();

            return object;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return object;
    }

    /**
     * Writes html to the fixed private file adHtml.html, replacing earlier content; readAdHtml
     * reads the same file. Any failure, including one while opening, gives false.
     */
    public static boolean writeAdHtmlToFile(Context ctx, String html) {
        try {
            return writeAllText(ctx.openFileOutput("adHtml.html", Context.MODE_PRIVATE), html);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes outputStream in every case. The result reflects only the write call, so an error
     * while close flushes the buffer is printed and true is still returned.
     */
    public static boolean writeAllText(OutputStream outputStream, String data) {
        OutputStreamWriter sw = new OutputStreamWriter(outputStream);
        BufferedWriter bw = new BufferedWriter(sw);

        try {
            bw.write(data);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                bw.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Gives null when the file is absent or unreadable; the text passes through readAllText, so
     * its line endings come back normalised.
     */
    public static String readAdHtml(Context ctx) {
        try {
            return readAllText(ctx.openFileInput("adHtml.html"));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the text line by line, turning each line ending into '\n' and adding one after the
     * last line; lines a and b separated by CRLF come back as a\nb\n, and an empty stream gives an
     * empty string. The stream is left open.
     */
    public static String readAllText(InputStream inputStream) {
        InputStreamReader sr = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(sr);

        StringBuilder b = new StringBuilder();

        try {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                b.append(line).append('\n');
            }

            return b.toString();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the count under Status_size and each string under Status_0, Status_1 and so on, then
     * commits synchronously and returns whether that succeeded. Keys past the new count stay
     * behind: saving three strings and then two leaves Status_2, which loadUrlArray ignores
     * because it reads only up to the count.
     */
    public static boolean saveUrlArray(Context context, ArrayList<String> statusStrings) {
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putInt("Status_size", statusStrings.size());
        for (int i = 0; i < statusStrings.size(); i++) {
            spe.remove("Status_" + i);
            spe.putString("Status_" + i, statusStrings.get(i));
        }
        return spe.commit();
    }

    public static ArrayList<String> loadUrlArray(Context context) {
        ArrayList<String> statusStrings = new ArrayList<String>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved count the list is empty; a missing numbered key adds a null element
        // instead of being skipped.
        int size = sp.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            statusStrings.add(sp.getString("Status_" + i, null));
        }
        return statusStrings;
    }

}
