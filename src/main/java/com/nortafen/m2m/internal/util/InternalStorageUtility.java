/*
 * Stores Serializable objects with Java serialization in the app's private files, either on a new
 * background thread per call or on the caller's thread, and converts objects to and from byte
 * arrays. The asynchronous read reports through an Android Handler; other failures are logged or
 * become a null result.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class InternalStorageUtility {
	
	public static final String TAG = "TAG";
	/**
	 * Message codes sent by read: DID_SUCCEED carries the loaded object as obj, DID_ERROR carries
	 * the exception.
	 */
	public static final int DID_ERROR = 0;
    public static final int DID_SUCCEED = 1;

    /**
     * Returns at once and writes on a new thread, so the caller cannot tell when it ends or
     * whether it failed, which is only logged; MODE_PRIVATE replaces any existing file of that
     * name.
     */
    public static void write(final Context context,final Serializable object,
                             final  String filename) {

    	new Thread() {
    		public void run() {
		        try {
		        	FileOutputStream filesOutput = context.openFileOutput(filename,
		        			   Context.MODE_PRIVATE);
		            ObjectOutputStream objectOutput = new ObjectOutputStream(filesOutput);

		            objectOutput.writeObject(object);

		            objectOutput.close();

                    Log.v(TAG, "Success writing '" + filename + "' to local storage directory");

		        } catch(Exception ex) {

		            Log.e(TAG, "Error writing " + object.getClass() + " to "
                            + StringUtil.asLiteral(filename), ex);
		        }
    	    }
    	}.start();
    }
    
    /**
     * Reads on a new thread and sends one message to handler, handled on the handler's own thread;
     * a missing file and any other exception both give DID_ERROR.
     */
    public static void read(final Context context, final String filename, 
    						final Handler handler) {

    	new Thread() {
    		public void run() {
    	    	Object object;
    	    	Message message;
		        try {
		        	FileInputStream fileInput = context.openFileInput(filename);
		        	ObjectInputStream objectInput = new ObjectInputStream(fileInput);

		            object = objectInput.readObject();
		            objectInput.close();

		        	message = Message.obtain(handler,DID_SUCCEED,object);

		        }  catch (FileNotFoundException e) {
		        	message = Message.obtain(handler,DID_ERROR,e);

			    } catch (Exception e) {
		        	message = Message.obtain(handler,DID_ERROR,e);

			    }
			    handler.sendMessage(message);
    	    }
		}.start();
    }
    
    /**
     * Returns the serialized bytes, or null after logging when writing fails, for example when a
     * field is not serializable.
     */
    public static byte[] serializeObject(Serializable object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
        	ObjectOutputStream out = new ObjectOutputStream(bos);
        	out.writeObject(object);
        	out.close();

        	return bos.toByteArray();
        } catch (IOException e) {
        	Log.e(TAG, "DatabaseManager.serializeObject", e);
        	return null;
        }
    }
    
    /**
     * Every failure returns null, since object is still null when an exception is caught.
     * InvalidClassException and StreamCorruptedException are IOException subclasses and must be
     * caught before it; the first returns without logging.
     */
    public static Object deserializeObject(byte[] data) {
        Object object = null;
    	try {
        	ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            object = in.readObject();
            in.close();

        	return object;
        } catch (ClassNotFoundException e) {
        	Log.e(TAG, "DatabaseManager.deserializeObject", e);
        } catch (StreamCorruptedException e) {
        	Log.e(TAG, "DatabaseManager.deserializeObject", e);
        	return object;
        } catch (InvalidClassException e) {
        	return null;
        } catch (IOException e) {
        	Log.e(TAG, "DatabaseManager.deserializeObject", e);
        }
        
        return object;
    }
    
    // Synchronous methods
    
    public static void writeSynchronous(final Context context,final Serializable object,
            final  String filename) {

		        // Same write as write, but on the calling thread; only the exception message is
		        // logged, and the caller gets no result.
		        try {
		        	FileOutputStream filesOutput = context.openFileOutput(filename,
		        			   Context.MODE_PRIVATE);
		            ObjectOutputStream objectOutput = new ObjectOutputStream(filesOutput);
		
		            objectOutput.writeObject(object);
		
		            objectOutput.close();

                    Log.v(TAG, "Success writing '" + filename + "' to local storage directory");

             } catch(Exception ex) {
            	 Log.e(TAG, "Error writing " + object.getClass() + " to "
                         + StringUtil.asLiteral(filename) + ": " + ex.getMessage());
	       }
    }
    
    /**
     * Returns the stored object, or null on any failure, including a missing file, with nothing
     * logged.
     */
    public static Object readSynchronous(Context context, String filename) {
    	Object object = null;
        try {
        	FileInputStream fileInput = context.openFileInput(filename);
        	ObjectInputStream objectInput = new ObjectInputStream(fileInput);

            object = objectInput.readObject();
            objectInput.close();

            return object;

        } catch(Exception e) {
        }
		return null;
    }
}
