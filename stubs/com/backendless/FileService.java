/*
 * Part of the Backendless stand-in: files, kept in a temporary folder. The app reads them back at
 * https://api.backendless.com/<app id>/v1/files/<folder>/<name>; a URL stream handler installed
 * once per JVM answers that host from the folder, so no request leaves the machine, and hands
 * every other https address to the JDK's own handler.
 */
package com.backendless;

import android.graphics.Bitmap;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.files.BackendlessFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;

public class FileService {

    static final String HOST = "api.backendless.com";
    /** A system property, so that every class loader of this JVM finds the same folder. */
    private static final String ROOT_PROPERTY = "backendless.stub.files";

    public final AndroidFiles Android = new AndroidFiles();

    FileService() {
    }

    static synchronized File root() {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null) {
            try {
                root = Files.createTempDirectory("backendless-files").toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(ROOT_PROPERTY, root);
        }
        return new File(root);
    }

    /** The stored file an address of the files service names, or null for another address. */
    static File fileAt(URL url) {
        String marker = "/v1/files/";
        int at = url.getPath().indexOf(marker);
        if (!HOST.equals(url.getHost()) || at <= 0) {
            return null;
        }
        return new File(new File(root(), url.getPath().substring(1, at)), url.getPath().substring(at + marker.length()));
    }

    static void installUrlHandler() {
        try {
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            File file = fileAt(url);
                            return file != null ? new StoredFileConnection(url, file) : new URL(jdkHttps, url.toString()).openConnection();
                        }
                    };
                }
            });
        } catch (Error | MalformedURLException alreadyInstalled) {
            // the factory can be set once per JVM; an earlier one already answers the files host
        }
    }

    public class AndroidFiles {

        /** Stores the compressed image; refused when the file exists and overwrite is false. */
        public void upload(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String name, String path,
                           boolean overwrite, AsyncCallback<BackendlessFile> callback) {
            String address = "https://" + HOST + "/" + Backendless.applicationId + "/v1/files/" + path + "/" + name;
            try {
                File file = fileAt(new URL(address));
                if (file.exists() && !overwrite) {
                    Backendless.fault(callback, "File already exists: " + path + "/" + name, "6003");
                    return;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(format, quality, out);
                }
                Backendless.answer(callback, new BackendlessFile());
            } catch (IOException e) {
                Backendless.fault(callback, e.getMessage(), "6000");
            }
        }
    }

    private static class StoredFileConnection extends HttpURLConnection {

        private final File file;

        StoredFileConnection(URL url, File file) {
            super(url);
            this.file = file;
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public int getResponseCode() {
            return file.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (!file.isFile()) {
                throw new FileNotFoundException(url.toString());
            }
            return new FileInputStream(file);
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public int getContentLength() {
            return (int) file.length();
        }

        @Override
        public String getContentType() {
            return "image/png";
        }

        @Override
        public String getHeaderField(String name) {
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
