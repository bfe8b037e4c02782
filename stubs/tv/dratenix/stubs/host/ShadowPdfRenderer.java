/*
 * Stand-in for the device's PDF page renderer, android.graphics.pdf.PdfRenderer (and its Page), which
 * Robolectric lacks. It reads the page tree of the PDF file it is given: the page count and each
 * page's size in points (its CropBox, else its MediaBox, inherited as in the file, turned by /Rotate).
 * It renders each page as a plain white page of that size; the page's content is not drawn.
 */
package tv.dratenix.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    /** Width and height in points of each page, in page order. */
    private final List<int[]> sizes = new ArrayList<>();
    private final Map<Integer, String> objects = new HashMap<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // Read as the platform reads, at positions: the descriptor's own offset stays where it was.
        FileChannel file = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) file.size());
        while (bytes.hasRemaining() && file.read(bytes, bytes.position()) > 0) { }
        String pdf = new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        readObjects(pdf);
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
        String catalog = null;
        while (root.find()) catalog = objects.get(Integer.parseInt(root.group(1)));
        Matcher pages = catalog == null ? null : Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog);
        if (pages == null || !pages.find()) throw new IOException("file not in PDF format or corrupted");
        addPages(Integer.parseInt(pages.group(1)), null, null, 0);
    }

    /** Every "n g obj ... endobj" of the file (a later one replaces an earlier one), then those packed in object streams. */
    private void readObjects(String pdf) throws IOException {
        Matcher m = OBJ.matcher(pdf);
        for (int at = 0; m.find(at); ) {
            int end = pdf.indexOf("endobj", m.end());
            at = end < 0 ? pdf.length() : end;
            objects.put(Integer.parseInt(m.group(1)), pdf.substring(m.end(), at));
        }
        for (String object : new ArrayList<>(objects.values())) {
            if (!object.matches("(?s).*/Type\\s*/ObjStm\\b.*")) continue;
            int start = object.indexOf("stream") + 6;
            while (object.charAt(start) == '\r' || object.charAt(start) == '\n') start++;
            byte[] data = object.substring(start, object.lastIndexOf("endstream")).getBytes(StandardCharsets.ISO_8859_1);
            InputStream in = new java.io.ByteArrayInputStream(data);
            if (object.contains("/FlateDecode")) in = new InflaterInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                // Trailing bytes after the compressed data (an end of line before endstream) end it.
            }
            String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            int count = Integer.parseInt(number(object, "N")), first = Integer.parseInt(number(object, "First"));
            String[] header = text.substring(0, first).trim().split("\\s+");
            for (int i = 0; i < count; i++) {
                int from = first + Integer.parseInt(header[2 * i + 1]);
                int to = i + 1 < count ? first + Integer.parseInt(header[2 * i + 3]) : text.length();
                objects.putIfAbsent(Integer.parseInt(header[2 * i]), text.substring(from, to));
            }
        }
    }

    private static String number(String dictionary, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)").matcher(dictionary);
        return m.find() ? m.group(1) : "0";
    }

    /** The numbers of an array entry of the dictionary, written in place or as a reference. */
    private float[] box(String dictionary, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*(?:\\[([^\\]]*)\\]|(\\d+)\\s+\\d+\\s+R)").matcher(dictionary);
        if (!m.find()) return null;
        String array = m.group(1) != null ? m.group(1) : objects.get(Integer.parseInt(m.group(2))).replaceAll("[\\[\\]]", " ");
        String[] parts = array.trim().split("\\s+");
        float[] box = new float[4];
        for (int i = 0; i < 4; i++) box[i] = Float.parseFloat(parts[i]);
        return box;
    }

    private void addPages(int number, float[] mediaBox, float[] cropBox, int rotate) {
        String node = objects.get(number);
        int stream = node.indexOf("stream");
        if (stream >= 0) node = node.substring(0, stream);
        if (box(node, "MediaBox") != null) mediaBox = box(node, "MediaBox");
        if (box(node, "CropBox") != null) cropBox = box(node, "CropBox");
        Matcher r = Pattern.compile("/Rotate\\s+(-?\\d+)").matcher(node);
        if (r.find()) rotate = Integer.parseInt(r.group(1));
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) addPages(Integer.parseInt(ref.group(1)), mediaBox, cropBox, rotate);
            return;
        }
        float[] b = cropBox != null ? cropBox : mediaBox;
        int width = (int) Math.abs(b[2] - b[0]), height = (int) Math.abs(b[3] - b[1]);
        boolean turned = ((rotate % 360) + 360) % 180 == 90;
        sizes.add(turned ? new int[] {height, width} : new int[] {width, height});
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        // Several pages can be open at once here, where PdfRenderer throws IllegalStateException
        // while the page before is not closed.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
    }

    /**
     * Open pages do not stop the close, and calls after it are still answered, where PdfRenderer
     * throws IllegalStateException for both.
     */
    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException e) {
            // As the platform's renderer, closing goes on.
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer document = Shadow.extract(renderer);
            this.index = index;
            this.width = document.sizes.get(index)[0];
            this.height = document.sizes.get(index)[1];
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** The page, white, placed as the platform places it: by the transform, else stretched over the clip (or the bitmap). */
        @Implementation
        protected void render(Bitmap bitmap, Rect destClip, Matrix transform, int renderMode) {
            // No argument is checked: any bitmap config, a clip past the bitmap and any render
            // mode are taken, where PdfRenderer throws IllegalArgumentException for a bitmap other
            // than ARGB_8888 and for an unknown mode.
            Canvas canvas = new Canvas(bitmap);
            RectF clip = destClip != null ? new RectF(destClip) : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.clipRect(clip);
            if (transform != null) {
                canvas.concat(transform);
            } else {
                canvas.translate(clip.left, clip.top);
                canvas.scale(clip.width() / width, clip.height() / height);
            }
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            canvas.drawRect(0, 0, width, height, white);
        }

        @Implementation
        protected void close() {}
    }
}
