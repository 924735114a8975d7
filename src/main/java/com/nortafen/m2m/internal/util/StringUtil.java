/*
 * Static string helpers: quoting for logs, stack traces and streams turned into text, hex
 * encoding, underlining for a TextView, symbol and newline-escape replacement, and building a
 * one-line address. The helpers are independent of each other, except that read(File) hands its
 * stream to read(InputStream), which closes it.
 */
package com.nortafen.m2m.internal.util;

import android.location.Address;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Each symbol pattern matches the parenthesised letters or the HTML entity form, ignoring
     * case, so (C), (c) and &COPY; all match.
     */
    private static final Pattern COPYRIGHT_SYMBOLS = Pattern.compile("(\\(c\\))|(&copy;)", Pattern.CASE_INSENSITIVE );
    private static final Pattern REGISTERED_SYMBOLS = Pattern.compile("(\\(r\\))|(&reg;)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRADEMARK_SYMBOLS = Pattern.compile("(\\(tm\\))|(&tm;)", Pattern.CASE_INSENSITIVE );
    /**
     * Matches the two-character escape text backslash-r or backslash-n, not real control
     * characters; the backslash-r backslash-n pair is tried first so it is replaced once, not
     * twice.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\\\\r\\\\n)|\\\\r|\\\\n");

    public static String asLiteral(final String s) {
        final StringBuilder sb = new StringBuilder();
        asLiteral(s, sb);
        return sb.toString();
    }

    /**
     * Wraps s in double quotes without escaping quotes inside it; a null string is written as bare
     * null, which keeps it apart from the quoted text "null".
     */
    public static void asLiteral(final String s, final StringBuilder sb) {
        if (s==null) {
            sb.append("null");
        } else {
            sb.append('"');
            sb.append(s);
            sb.append('"');
        }
    }

    static public String dumpStackTrace(Throwable e) {
        // Print the stack trace to a string
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);
        pw.println(e);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Returns true if the string is null or zero-length.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || (str.length() == 0);
    }

    public static String inputToString(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        // Uses the platform default charset and ends every line, the last included, with println's
        // line separator; the stream is left open.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.println(line);
        }

        return writer.toString();
    }
    
    /**
     * Helper to convert any String into an underlined text that can be used in a TextView
     */
    public static SpannableString makeUnderlined(String string) {
        SpannableString spanString = new SpannableString(string);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        return spanString;
    }

    /** Convert an array of bytes to a string of hex digit pairs. */
    public static String toHexString(final byte[] input)
    {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // Two hex digits per byte: the 0xff mask maps signed bytes to 0..255, so byte -1 becomes
        // 255, written as digits[15] twice, "ff", and byte 10 becomes "0a".
        final char[] result = new char[2 * input.length];
        for (int i =0; i < input.length; i++) {
            int v = input[i] & 0xff;
            result[2*i] = digits[v / digits.length];
            result[2*i+1] = digits[v % digits.length];
        }
        return new String(result);
    }

    public static String replaceSymbols(String text) {
        // Null or empty text is returned unchanged.
        if(TextUtils.isEmpty(text)) {
            return text;
        }

        text = COPYRIGHT_SYMBOLS.matcher(text).replaceAll("\u00a9");
        text = REGISTERED_SYMBOLS.matcher(text).replaceAll("\u00ae");
        text = TRADEMARK_SYMBOLS.matcher(text).replaceAll("\u2122");
        return text;
    }

    public static String read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    public static String read(InputStream is) throws IOException {
        try {
            StringBuffer fileData = new StringBuffer();
            byte[] buf = new byte[4096];
            int len;
            // Each chunk of up to 4096 bytes is decoded with the default charset; the finally
            // block closes the stream whether reading succeeds or throws.
            while((len = is.read(buf)) != -1) {
                fileData.append(new String(buf, 0, len));
            }
            return fileData.toString();
        } finally {
            is.close();
        }
    }

    public static String replaceNewlines(String s, String replacement) {
        return NEWLINE_PATTERN.matcher(s).replaceAll(replacement);
    }

    public static String generateDisplayAddress(Address address){
        // Joins the address line, locality, admin area and postal code in the form "line,
        // locality, area code", skipping null parts; a null address or any exception gives an
        // empty string.
        String displayAddress = "";
        if(address == null) return displayAddress;
        try {
            if (address.getAddressLine(0) != null) {
                displayAddress = displayAddress + address.getAddressLine(0) + ",  ";
            }
            if (address.getLocality() != null) {
                displayAddress = displayAddress + address.getLocality() + ", ";
            }
            if (address.getAdminArea() != null) {
                displayAddress = displayAddress + address.getAdminArea() + " ";
            }
            if (address.getPostalCode() != null) {
                displayAddress = displayAddress + address.getPostalCode();
            }

        }catch (Exception ex)
        {
            displayAddress = "";
        }
        return displayAddress;
    }

}
