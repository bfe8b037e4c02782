/*
 * Stand-in for the device's PDF writer, android.graphics.pdf.PdfDocument, whose native part Robolectric
 * lacks. Each page's canvas draws into a white bitmap of the page's size (one pixel a point), and
 * writeTo writes a PDF 1.4 file with a page of each finished page's size showing that bitmap.
 */
package tv.dratenix.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private Bitmap bitmap;
    /** Each finished page: its size, and its pixels as deflated RGB. */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (bitmap != null) throw new IllegalStateException("Previous page not finished!");
        bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return Shadow.newInstance(PdfDocument.Page.class, new Class<?>[] {Canvas.class, PdfDocument.PageInfo.class},
                new Object[] {new Canvas(bitmap), pageInfo});
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        // With no page started this fails with NullPointerException, and any page given is
        // finished as the current one, where PdfDocument throws for a page that is not current.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(rgb)) {
            for (int p : pixels) {
                out.write(p >> 16);
                out.write(p >> 8);
                out.write(p);
            }
        }
        infos.add(page.getInfo());
        images.add(rgb.toByteArray());
        bitmap.recycle();
        bitmap = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos);
    }

    /** Objects: 1 catalog, 2 page tree, then for each page its page, content and image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // A page still open is left out without error, where PdfDocument's writeTo throws
        // IllegalStateException until that page is finished.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < infos.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + infos.size() + " >>\nendobj\n");
        for (int i = 0; i < infos.size(); i++) {
            int w = infos.get(i).getPageWidth(), h = infos.get(i).getPageHeight(), page = 3 + 3 * i;
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (page + 1) + " 0 R /Resources << /XObject << /Im " + (page + 2) + " 0 R >> >> >>\nendobj\n");
            offsets.add(pdf.size());
            write(pdf, (page + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");
            offsets.add(pdf.size());
            write(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + images.get(i).length + " >>\nstream\n");
            pdf.write(images.get(i));
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
