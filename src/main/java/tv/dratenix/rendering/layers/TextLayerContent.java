/*
 * Supplies text and its style; TextLayer rereads the text when getGeneration returns a new value.
 */
package tv.dratenix.rendering.layers;

public interface TextLayerContent {
        String getText();
        int getGeneration();
        float getFontSize();
        int getForeColor();
        VerticalAlignment getVAlignment();
        HorizontalAlignment getHAlignment();
}
