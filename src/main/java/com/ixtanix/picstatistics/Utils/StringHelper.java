/*
 * Reads an input stream line by line into one string, ending each line with a newline, and closes
 * the stream in every case.
 */
package com.ixtanix.picstatistics.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringHelper {

    public static String ConvertStreamToString(InputStream inputStream) {

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // readLine strips line terminators, so CRLF input comes back with LF endings; an
            // IOException part way through returns the lines read so far.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

}
