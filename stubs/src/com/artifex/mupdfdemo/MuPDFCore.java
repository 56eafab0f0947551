// Stands in for MuPDF's MuPDFCore (com.artifex.mupdfdemo): no renderer here; it reads the PDF for its page count and page size and draws blank white pages.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    /**
     * Pages are counted by matching this text in the raw bytes, so pages inside compressed object
     * streams are missed; MuPDF reads the page tree.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s{0,8}/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s{0,8}\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");
    // Longer than any match above, so a match cut by a read boundary is found in the next pass.
    private static final int OVERLAP = 128;

    private int pageCount;
    private float pageWidth = 612f;
    private float pageHeight = 792f;

    public MuPDFCore(Context context, String filename) throws Exception {
        File file = new File(filename);
        if (!file.isFile() || !file.canRead()) {
            throw new Exception("Cannot open document: " + filename);
        }
        scan(file);
    }

    private void scan(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024];
            String carry = "";
            boolean sizeFound = false;
            int len;
            while ((len = in.read(buffer)) > 0) {
                String text = carry + new String(buffer, 0, len, "ISO-8859-1");
                int limit = Math.max(0, text.length() - OVERLAP);
                int next = limit;
                Matcher page = PAGE.matcher(text);
                while (page.find()) {
                    if (page.start() >= limit) {
                        break;
                    }
                    pageCount++;
                    next = Math.max(next, page.end());
                }
                if (!sizeFound) {
                    Matcher box = MEDIA_BOX.matcher(text);
                    if (box.find() && box.end() <= limit) {
                        sizeFound = readSize(box);
                    }
                }
                carry = text.substring(Math.min(next, text.length()));
            }
            Matcher page = PAGE.matcher(carry);
            while (page.find()) {
                pageCount++;
            }
            if (!sizeFound) {
                Matcher box = MEDIA_BOX.matcher(carry);
                if (box.find()) {
                    readSize(box);
                }
            }
        } finally {
            in.close();
        }
    }

    private boolean readSize(Matcher box) {
        try {
            float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            if (width > 0 && height > 0) {
                pageWidth = width;
                pageHeight = height;
                return true;
            }
        } catch (NumberFormatException e) {
            // a malformed box keeps the default letter size
        }
        return false;
    }

    public void onDestroy() {
        // nothing is held open here: the file was read and closed by the constructor
        pageCount = 0;
    }

    public int countPages() {
        return pageCount;
    }

    public PointF getPageSize(int page) {
        // Every page gets the first usable MediaBox found (or 612 by 792 points) whatever the
        // index; MuPDF reports each page's own size.
        return new PointF(pageWidth, pageHeight);
    }

    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                         Cookie cookie) {
        // Fills the whole bitmap white and ignores page, sizes, patch and cookie; MuPDF renders
        // the given patch of the page.
        bm.eraseColor(Color.WHITE);
    }

    public class Cookie {
    }
}
