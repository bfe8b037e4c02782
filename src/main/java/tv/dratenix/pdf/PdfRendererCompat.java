package tv.dratenix.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Renders the pages of a PDF document into bitmaps, handing the work to the platform's
 * PdfRenderer. Like it, a document has at most one page open at a time, and the caller keeps
 * every call on one thread or under one lock.
 */
public final class PdfRendererCompat implements Closeable {
    private final PdfRenderer mRenderer;

    /**
     * The platform renderer takes ownership of the descriptor and closes it on close. IOException
     * is thrown when the file cannot be read as a PDF.
     */
    public PdfRendererCompat(@NonNull ParcelFileDescriptor input) throws IOException {
        mRenderer = new PdfRenderer(input);
    }

    public int getPageCount() {
        return mRenderer.getPageCount();
    }

    public boolean shouldScaleForPrinting() {
        return mRenderer.shouldScaleForPrinting();
    }

    /**
     * index runs from 0 to getPageCount() - 1. The platform throws if another page is still open,
     * so close the previous Page first.
     */
    public Page openPage(int index) {
        return new Page(mRenderer.openPage(index));
    }

    @Override
    public void close() {
        // Close any open page before this; the platform throws when the renderer is closed with a
        // page still open.
        mRenderer.close();
    }

    /**
     * Holds the renderer's single open-page slot until closed.
     */
    public static final class Page implements Closeable {
        private final PdfRenderer.Page mPage;

        private Page(PdfRenderer.Page page) {
            mPage = page;
        }

        public int getIndex() {
            return mPage.getIndex();
        }

        /**
         * In points (1/72 inch), as for the platform renderer.
         */
        public int getWidth() {
            return mPage.getWidth();
        }

        public int getHeight() {
            // Also in points. A full-page bitmap at 144 dpi is twice these values, so a 612x792
            // page becomes 1224x1584 pixels.
            return mPage.getHeight();
        }

        /**
         * renderMode is PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT.
         */
        public void render(@NonNull Bitmap bitmap, @Nullable Rect destClip, @Nullable Matrix transform, int renderMode) {
            // With a null transform the platform scales the page to fill the destination; destClip
            // limits which part of the bitmap is drawn.
            mPage.render(bitmap, destClip, transform, renderMode);
        }

        @Override
        public void close() {
            mPage.close();
        }
    }
}
