/*
 * Opens a PDF from a ParcelFileDescriptor and exposes it as a CompatPdfRenderer, which reports
 * page count and print scaling and opens pages that report their size and render into a Bitmap.
 * Two backends follow one pattern: a renderer wrapper and a nested page wrapper forward each call
 * to the underlying library while holding a monitor on the renderer's Class object, so all
 * instances of a backend, and all their pages, share one lock. Pages are created only by openPage,
 * each wrapping one library page.
 */
package tv.dratenix.rendering.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import tv.dratenix.pdf.PdfRendererCompat;

/**
 * Holds no state; it only picks and builds a backend.
 */
public class PdfCompat {
    /**
     * The descriptor goes straight to the PdfRendererCompat constructor, so an IOException thrown
     * while opening propagates to the caller and no renderer is returned.
     */
    public static CompatPdfRenderer createPdfRenderer(@NonNull ParcelFileDescriptor input) throws IOException {
        // Always uses the bundled renderer; every call is serialized on a class-wide lock
        return new DrateNixPdfRenderer(input);
    }

    /**
     * Wraps PdfRendererCompat so every call, on any instance or page, holds the DrateNixPdfRenderer
     * class lock. Two documents open at once therefore never render at the same time.
     */
    private static class DrateNixPdfRenderer implements CompatPdfRenderer {
        /**
         * Locks on the outer class rather than on this page, so reading a page's size waits for
         * any render or open on any other document of this backend.
         */
        private static class Page implements CompatPdfRenderer.Page {
            private final PdfRendererCompat.Page mDrateNixPdfPage;

            public Page(PdfRendererCompat.Page drateNixPdfPage) {
                mDrateNixPdfPage = drateNixPdfPage;
            }

            @Override
            public int getIndex() {
                // The monitor is a single Class object shared by every renderer and page of this
                // backend, not one per document.
                synchronized (DrateNixPdfRenderer.class) {
                    return mDrateNixPdfPage.getIndex();
                }
            }

            @Override
            public int getWidth() {
                synchronized (DrateNixPdfRenderer.class) {
                    return mDrateNixPdfPage.getWidth();
                }
            }

            @Override
            public int getHeight() {
                synchronized (DrateNixPdfRenderer.class) {
                    return mDrateNixPdfPage.getHeight();
                }
            }

            /**
             * Bitmap, clip, matrix and mode pass through unchanged; the lock is held for the whole
             * render, so a long render delays page count, open and close calls on every other
             * document of this backend.
             */
            @Override
            public void render(@NonNull Bitmap bitmap, @Nullable Rect destClip, @Nullable Matrix transform, int renderMode) {
                synchronized (DrateNixPdfRenderer.class) {
                    mDrateNixPdfPage.render(bitmap, destClip, transform, renderMode);
                }
            }

            @Override
            public void close() throws IOException {
                // Closing takes the same lock, so a page cannot be closed while another thread is
                // rendering through this backend.
                synchronized (DrateNixPdfRenderer.class) {
                    mDrateNixPdfPage.close();
                }
            }
        }

        /**
         * Assigned once, in the constructor, under the class lock.
         */
        PdfRendererCompat mDrateNixPdfRenderer;

        public DrateNixPdfRenderer(ParcelFileDescriptor input) throws IOException {
            // Building the library renderer under the lock keeps its setup from overlapping any
            // other call on this backend.
            synchronized (DrateNixPdfRenderer.class) {
                mDrateNixPdfRenderer = new PdfRendererCompat(input);
            }
        }

        @Override
        public int getPageCount() {
            synchronized (DrateNixPdfRenderer.class) {
                return mDrateNixPdfRenderer.getPageCount();
            }
        }

        @Override
        public boolean shouldScaleForPrinting() {
            synchronized (DrateNixPdfRenderer.class) {
                return mDrateNixPdfRenderer.shouldScaleForPrinting();
            }
        }

        @Override
        public CompatPdfRenderer.Page openPage(int index) {
            // Opening and wrapping happen in one locked block; the index is passed on unchecked,
            // so range errors come from the library.
            synchronized (DrateNixPdfRenderer.class) {
                PdfRendererCompat.Page drateNixPdfPage = mDrateNixPdfRenderer.openPage(index);
                return new Page(drateNixPdfPage);
            }
        }

        @Override
        public void close() {
            // Does not close pages opened from this renderer; each Page wrapper must be closed on
            // its own.
            synchronized (DrateNixPdfRenderer.class) {
                mDrateNixPdfRenderer.close();
            }
        }
    }

    /**
     * Same wrapper pattern over the platform PdfRenderer, which exists only from Lollipop on. It
     * locks on its own class, so it never blocks the DrateNix backend, and createPdfRenderer never
     * returns it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class AndroidPdfRenderer implements CompatPdfRenderer {
        /**
         * Same forwarding as the bundled page wrapper, but the monitor is
         * AndroidPdfRenderer.class.
         */
        private static class Page implements CompatPdfRenderer.Page {
            private final PdfRenderer.Page mAndroidPdfPage;

            public Page(PdfRenderer.Page androidPdfPage) {
                mAndroidPdfPage = androidPdfPage;
            }

            @Override
            public int getIndex() {
                synchronized (AndroidPdfRenderer.class) {
                    return mAndroidPdfPage.getIndex();
                }
            }

            @Override
            public int getWidth() {
                synchronized (AndroidPdfRenderer.class) {
                    return mAndroidPdfPage.getWidth();
                }
            }

            @Override
            public int getHeight() {
                synchronized (AndroidPdfRenderer.class) {
                    return mAndroidPdfPage.getHeight();
                }
            }

            @Override
            public void render(@NonNull Bitmap bitmap, @Nullable Rect destClip, @Nullable Matrix transform, int renderMode) {
                synchronized (AndroidPdfRenderer.class) {
                    // The platform renderer draws into the given bitmap; holding the lock keeps
                    // other calls on this backend from running during the draw.
                    mAndroidPdfPage.render(bitmap, destClip, transform, renderMode);
                }
            }

            @Override
            public void close() throws IOException {
                synchronized (AndroidPdfRenderer.class) {
                    mAndroidPdfPage.close();
                }
            }
        }

        /**
         * Set once in the constructor; the platform renderer allows only one open page at a time,
         * which this wrapper does not enforce.
         */
        private PdfRenderer mAndroidPdfRenderer;

        public AndroidPdfRenderer(ParcelFileDescriptor input) throws IOException {
            synchronized (AndroidPdfRenderer.class) {
                mAndroidPdfRenderer = new PdfRenderer(input);
            }
        }

        @Override
        public int getPageCount() {
            synchronized (AndroidPdfRenderer.class) {
                return mAndroidPdfRenderer.getPageCount();
            }
        }

        @Override
        public boolean shouldScaleForPrinting() {
            synchronized (AndroidPdfRenderer.class) {
                return mAndroidPdfRenderer.shouldScaleForPrinting();
            }
        }

        @Override
        public CompatPdfRenderer.Page openPage(int index) {
            synchronized (AndroidPdfRenderer.class) {
                // The page is wrapped while still under the lock, so the returned object is always
                // a CompatPdfRenderer.Page.
                PdfRenderer.Page androidPdfPage = mAndroidPdfRenderer.openPage(index);
                return new Page(androidPdfPage);
            }
        }

        @Override
        public void close() {
            synchronized (AndroidPdfRenderer.class) {
                mAndroidPdfRenderer.close();
            }
        }
    }
}
