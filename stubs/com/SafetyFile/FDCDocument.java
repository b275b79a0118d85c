package com.SafetyFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor's native file-protection library, which is not served by any public
 * package. fileRebirth joins the distributed auth block with the body file: here the auth bytes
 * are put in front of the body. The vendor's own format is not reproduced.
 */
public class FDCDocument {

    private final String bodyPath;

    public FDCDocument(String bodyPath) {
        this.bodyPath = bodyPath;
    }

    /** Puts the first len auth bytes in front of the body file; 0 on success, -1 on a file error. */
    public int fileRebirth(byte[] auth, int len) {
        File body = new File(bodyPath);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(body);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) content.write(buffer, 0, n);
            } finally {
                in.close();
            }
            OutputStream out = new FileOutputStream(body);
            try {
                out.write(auth, 0, len);
                content.writeTo(out);
            } finally {
                out.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Releases the native handle; nothing is held here. */
    public void freeFildcrypt() {
    }
}
