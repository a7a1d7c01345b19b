/*
 * Tests TextRenderer's smiley-aware counting, trimming and measuring, its word wrapping and its
 * splitting on U+00AC, all with the renderer of one game started once for the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest
{
    /**
     * startGame fills this once, so every test uses the same game's renderer.
     */
    private static TextRenderer text;

    @BeforeClass
    public static void startGame() throws Exception
    {
        text = Emulator.menu().screen.textRenderer;
    }

    @Test
    public void smileyCodesCountAsOneCharacterAreRemovedWholeAndMeasureAsDrawn() throws Exception
    {
        // Each smiley code counts as one character: "a:)b" is a, the smiley and b, giving 3.
        assertEquals(3, text.countDisplayChars("a:)b"));
        assertEquals(2, text.countDisplayChars("x>:O"));

        assertEquals("hi", text.removeTrailingSmiley("hi:)"));
        // A trailing code goes all at once. With no code at the end, as in "abc", only the last
        // character goes, and an empty string stays empty.
        assertEquals("x", text.removeTrailingSmiley("x\\=D/"));
        assertEquals("a:)", text.removeTrailingSmiley("a:)b"));
        assertEquals("ab", text.removeTrailingSmiley("abc"));
        assertEquals("", text.removeTrailingSmiley(""));

        Image image = Image.createImage(320, 240);
        int drawn = text.drawColoredText(image.getGraphics(), GameScreen.smallFont, "ab:)c<3", 0, 0, 0);
        // drawColoredText returns the width it drew, and measureText must give the same width for
        // the same text.
        assertEquals(drawn, text.measureText(GameScreen.smallFont, "ab:)c<3"));
    }

    @Test
    public void wrappingKeepsEveryWordAndCutsOnlyWhatIsTooWide()
    {
        Font font = GameScreen.smallFont;
        // Each wrapped line takes the font height plus the baseline plus 5 pixels, so each result
        // is a line count times this.
        int line = font.getHeight() + font.getBaselinePosition() + 5;
        Graphics g = Image.createImage(320, 240).getGraphics();
        // a first line exactly as wide as two words leaves the third for the next one
        int width = text.measureText(font, "ab cd");
        assertEquals(2 * line, text.drawAlignedWrappedText(g, font, "ab cd ef", 0, 0, width, (byte) 0, 0));
        // a word three lines wide is cut into three lines
        width = text.measureText(font, "aaaa");
        assertEquals(3 * line, text.drawAlignedWrappedText(g, font, "aaaaaaaaaaaa", 0, 0, width, (byte) 0, 0));
    }

    @Test
    public void splittingKeepsEmptyFieldsButNotATrailingOne()
    {
        // Empty fields before and between separators are kept; a trailing separator adds no field,
        // and an empty string yields none.
        assertArrayEquals(new String[] { "a", "", "b" }, text.splitString("a\u00ac\u00acb", "\u00ac"));
        assertArrayEquals(new String[] { "", "a" }, text.splitString("\u00aca\u00ac", "\u00ac"));
        assertEquals(0, text.splitString("", "\u00ac").length);
    }
}
