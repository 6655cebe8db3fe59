package it.dorlatro.sdk;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class UninstallTrack {

    private static final String FILE_NAME_PREFIX = "dorlatro.";

    public static void updateRegistrationToken(String registrationToken) {
        FileOutputStream fos;
        try {
            // Each call truncates and rewrites the private file "dorlatro.device_token", so only
            // the latest token is kept. A null f.x lands in the NullPointerException catch and
            // nothing is written.
            fos = f.x.openFileOutput(FILE_NAME_PREFIX + "device_token", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.append(registrationToken);
            // Closing the writer flushes the buffered text; without it the file could stay empty.
            writer.close();
            fos.close();
        } catch (NullPointerException e) {
            // failures to store the token are ignored
        } catch (UnsupportedEncodingException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
}
