/*
 * Static helpers for camera images, content URIs, dialogs and app folders on external storage.
 * createImageFile reserves a timestamped JPEG in the public Pictures folder. resizeImage decodes a
 * picture, shrinks it through scaleDown and writes a copy next to it. The URI helpers turn a file
 * or content URI into a filesystem path, and getFileFromUri wraps that path in a File, giving null
 * when no path is found. The class shares no mutable state; MENSAJERO_FOLDER is resolved once when
 * the class loads.
 */
package com.ralvonor.commons.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;

import com.ralvonor.commons.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Clase de Utilidades
 */
public class Utils {

    //Static final constants.
    public static final String MENSAJERO = "Mensajero";
    public static final String SEPARATOR = "-";
    public static final File MENSAJERO_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private static final String CERO = "0";
    private static final String JPG = ".jpg";
    private static final int QUALITY = 100;
    private static final int MAX_IMAGE_SIZE = 500;
    private static final String TAG = Utils.class.getName();

    // Constructor privado: clase de utilidades estaticas
    private Utils(){}

    //Metodos para tratamiento de imagenes.
    public static File createImageFile() {

        // The name prefix is "Mensajero-" plus the current millis, and createTempFile adds random
        // digits and ".jpg", so two calls in the same millisecond still get different files.
        String imageFileName = MENSAJERO + SEPARATOR + System.currentTimeMillis();
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, JPG, storageDir);
        } catch (IOException e) {
            // On failure the method falls through and returns null, so callers must check the
            // result.
            Log.e(TAG, "createImageFile - Error: " + e, e);
        }
        return image;
    }

    public static File resizeImage(File file) {

        String fileName = file.getName();
        // The whole image is decoded at full size first and then scaled so that its longer side is
        // at most 500 px.
        Bitmap bitmap = scaleDown(BitmapFactory.decodeFile(file.getAbsolutePath()), MAX_IMAGE_SIZE, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The JPEG is fully encoded into memory at quality 100 before any file is touched.
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, bos);
        // The copy goes to Pictures with "0" put in front of the source name, so
        // "Mensajero-123.jpg" becomes "0Mensajero-123.jpg".
        File img = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + CERO + fileName);
        try {
            // createNewFile returns false when the target already exists; then nothing is written
            // and the existing file is returned as it is.
            if (img.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(img)) {
                    fos.write(bos.toByteArray());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "resizeImage - Error: " + e, e);
        }

        // The File is returned even when writing failed and the exception was only logged.
        return img;
    }

    private static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {

        // The longer side becomes at most maxImageSize; smaller images keep their size. For
        // example, 2000x1000 gives a ratio of 0.25 and a size of 500x250, and 250x100 keeps a
        // ratio of 1.
        float ratio = Math.min(1f, Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight()));
        // Rounding keeps the aspect ratio close: a 333x777 image gets a ratio of about 0.6435 and
        // becomes 214x500.
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    //Metodo para obtener una URI y convertirla a un Path.
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        // File URIs skip the content resolver; getEncodedPath keeps any percent escapes in the
        // path.
        if("file".equals(contentUri.getScheme())) {
            return contentUri.getEncodedPath();
        } else {
            try{
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // Only the first row is read, and the cursor is closed in the finally block even
                // when reading throws.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }finally{
                if(cursor!=null)
                    cursor.close();
            }
        }
    }

    //Metodos para obtener el path de un fichero desde una URI y convertirlo en un objeto Fichero.
    private static String getRealPathFromUriApi19(Context context, Uri uri, boolean loadInBackground) {

        String filePath = null;
        try {
            // Here getPath gives the decoded path, unlike getEncodedPath in getRealPathFromUri.
            if ("file".equals(uri.getScheme())) {
                filePath = uri.getPath();
            } else {
                String[] filePathColumn = {MediaStore.Video.Media.DATA};

                Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                int columnIndex = 0;
                if(cursor != null) {
                    columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                }
                try {
                    // A null cursor or an empty result leaves filePath null, and any exception is
                    // logged and also yields null.
                    if(cursor != null && cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                } finally {
                    if(cursor != null)
                        cursor.close();
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "getRealPathFromUriApi19 - Error: " + e, e);
        }

        return filePath;
    }

    @SuppressWarnings("deprecation")
    private static String getRealPathFromUriApi11To18(Context context, Uri uri, boolean loadInBackground) {

        String result = null;
        try {
            if ("file".equals(uri.getScheme())) {
                result = uri.getPath();
            } else {
                String[] proj = {MediaStore.Video.Media.DATA};
                // loadInBackground runs the query synchronously on the calling thread.
                CursorLoader cursorLoader = new CursorLoader(context, uri, proj, null,   null, null);
                Cursor cursor = cursorLoader.loadInBackground();

                if(cursor != null){
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    cursor.moveToFirst();
                    result =  cursor.getString(column_index);
                }

            }
        }catch (Exception e) {
            Log.e(TAG, "getRealPathFromUriApi19 - Error: " + e, e);
        }

        return result;
    }

    public static File getFileFromUri(Context context, Uri uri, boolean loadInBackground) {

        File file;
        String path;
        // Path lookup goes through the resolver-based variant only.
        path = getRealPathFromUriApi19(context, uri, loadInBackground);

        if(path != null){
            file = new File(path);
        }
        else{
            file = null;
        }
        return file;
    }

    //Metodos para la presentacion de Dialogos.
    public static void showDialog(Context context, String mensajeError, String btn_text){
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(mensajeError)
                .setPositiveButton(btn_text, null)
                .setIcon(R.drawable.ic_launcher)
                .create();
        // show must come before getButton, because the dialog creates its buttons only when it is
        // shown.
        alertDialog.show();
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(context.getResources().getColor(R.color.colorAccent));
    }

    public static int getNotificationId(){

        // A new Random on each call; the id can be negative and can repeat.
        return new Random().nextInt();
    }

    public static File createDownloadDirectoryIfDontExist(){

        //* Creacion de la ruta Mensajero *//*
        boolean mesajeroCreado;
        File mensajeroDirectory;

        //* Intentamos crear el directorio *//*
        try {
            // An existing folder counts as success, but mkdir creates only the last level, so it
            // fails and the method returns null when the Documents folder itself is missing.
            mensajeroDirectory = new File(MENSAJERO_FOLDER, MENSAJERO);
            mesajeroCreado = true;
            if (!mensajeroDirectory.exists()) {
                mesajeroCreado = mensajeroDirectory.mkdir();
                // The results of setReadable and setWritable are not checked.
                mensajeroDirectory.setReadable(true);
                mensajeroDirectory.setWritable(true);
            }
        } catch (Exception e) {
            Log.d(TAG, "createDownloadDirectoryIfDontExist - Error: " + e, e);
            return null;
        }
        if (mesajeroCreado) {
            return mensajeroDirectory;
        }
        else {
            return null;
        }
    }

    public static void deleteAudioFile(File audioFile){
        try{
            // The boolean result of delete is ignored, so a file that is not removed gives no log
            // entry.
            audioFile.delete();
        }
        catch(Exception e){
            Log.d(TAG, "deleteAudioFile - Error: " + e);
        }
    }

    /**
     * Children are deleted before their directory, because File.delete cannot remove a directory
     * that is not empty.
     */
    public static void deleteRecursiveAudio(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles gives null on an I/O error; the directory is then left with its contents,
            // and the delete below fails without notice.
            if (fileOrDirectory.listFiles() != null)
                for (File child : fileOrDirectory.listFiles()) deleteRecursiveAudio(child);
        }
        fileOrDirectory.delete();
    }
}
