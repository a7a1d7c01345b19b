/*
 * Draws text with inline smiley images, wraps and aligns it into lines, and draws an OK or YES/NO
 * dialog on a MIDP Graphics. Callers work in virtual coordinates: each glyph's position is scaled
 * by GameScreen.screenWidth over ImageSprite.scaleX (and the matching height ratio), and font
 * widths are scaled back into virtual units. Any substring that starts with an entry of
 * smileyCodes is drawn as a frame of smileySprite and advances the pen by 32. getSmileyLength,
 * measureText and countDisplayChars use the same first-match rule, so measuring agrees with
 * drawing. drawAlignedWrappedText splits on spaces, packs lines with measureText and draws each
 * through drawColoredText, which leaves its end position in the static textX.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    /**
     * The first code in array order that prefixes the text wins, and its index is the sprite
     * frame; new codes go at the end so existing frames stay aligned with smiley.png. No code is
     * longer than four characters.
     */
    public static final String[] smileyCodes = new String[] {
	      ":)", ";)", ":(", ">:O", ":D", ":'(", ":O", ":p", 
                "B-)", ":x", ":s", ":$", ":*", ":/", "<3", "(y)", "(n)", ":&", ":>", "=D", "<3<3", ";;)", "=))",
                "/:)", "#:-s", ":|", "({})", ">:/", "</3", "O:)", "nerd", "(=|", "=-?", "8-|", "<=-P", ">=)", "=)]", "=-c", "X_X", "(*)", "\\=D/", "*..*"
	      };
     public ImageSprite smileySprite;
     
    /**
     * Static and shared by every instance: after drawColoredText it holds the pen x just past the
     * last drawn character or smiley.
     */
    public static int textX;    
    public static int textStartX;
    /**
     * Read by drawDialog: 2 highlights YES and 1 highlights NO; any other value leaves both
     * buttons in the large font.
     */
    public static byte dialogButton;
    
    public ImageSprite arrowSprite = new ImageSprite("arrows.png",10,15);
    
    public TextRenderer()
    {
        smileySprite = new ImageSprite("smiley.png",13,16);
    }
    /**
     * Type 0 draws a single OK; any other type draws YES and NO. In key mode the highlighted
     * button (2 for YES, 1 for NO) cycles through small, medium and large font as animFrame passes
     * 25 and 50.
     */
    public void drawDialog(Graphics g, String header, int fontColor, int headerId, byte type)
    {
        //Header
        drawWrappedText(g, GameScreen.largeFont, header, 100, 100, 600, fontColor);
        
        //Options
        if(type == 0)
        {
            //OK
            drawWrappedText(g, GameScreen.largeFont, "OK", 0, 380, 800, fontColor);
        }
        else
        {
            Font fnt = GameScreen.largeFont;
            
            // Example with keyMode on and dialogButton 2: animFrame 10 gives the small font, 30
            // the medium font and 60 the large font.
            if (GameScreen.animFrame < 25 && GameScreen.keyMode && dialogButton == 2)
            {
                fnt = GameScreen.smallFont;
            }
            else if (GameScreen.animFrame < 50 && GameScreen.keyMode && dialogButton == 2)
            {
                fnt = GameScreen.mediumFont;            
            }
            else
            {
                fnt = GameScreen.largeFont;
            }
            drawWrappedText(g, fnt, "YES", 0, 380, 300, fontColor);

            fnt = GameScreen.largeFont;

            if (GameScreen.animFrame < 25 && GameScreen.keyMode && dialogButton == 1)
            {
                fnt = GameScreen.smallFont;
            }
            else if (GameScreen.animFrame < 50 && GameScreen.keyMode && dialogButton == 1)
            {
                fnt = GameScreen.mediumFont;            
            }
            else
            {
                fnt = GameScreen.largeFont;
            }
            
            drawWrappedText(g, fnt, "NO", 500, 380, 300, fontColor);
        }
    }    
    
    public void drawArrow(Graphics g, int index, int X, int Y)
    {
        arrowSprite.setPosition(X, Y);
        arrowSprite.setFrame(index);
        arrowSprite.paint(g);    
    }
    
           
    /**
     * Returns how many characters the matched code covers, or 0 when none matches and nothing is
     * drawn; the sprite sits 2 units below pixelY.
     */
    public int drawSmileyPrefix(Graphics g, String checkStr, int firstX, int pixelY)
    {
        int smileyLength = 0;
        
        for(int i = 0; i < smileyCodes.length; i++)
        {
            if(checkStr.startsWith(smileyCodes[i]))
            {
                smileySprite.setPosition(firstX, pixelY+2);
                smileySprite.setFrame(i);
                smileySprite.paint(g);
                smileyLength = smileyCodes[i].length();
                break;
            }
        }
        
        return smileyLength;
    }
    
    public int getSmileyLength(String checkStr)
    {
        int smileyLength = 0;
        
        for(int i = 0; i < smileyCodes.length; i++)
        {
            if(checkStr.startsWith(smileyCodes[i]))
            {
                smileyLength = smileyCodes[i].length();
                break;
            }
        }
        return smileyLength;
    }
    /**
     * Scanning left to right from the last four characters, drops the first smiley code found that
     * ends the message, or else just the last character: "hi:)" becomes "hi", "a:)b" becomes "a:)"
     * and "abc" becomes "ab". Empty input is returned as is.
     */
    public String removeTrailingSmiley(String message)
    {
        // Starting four characters from the end is enough because no smiley code is longer than
        // four; shorter messages start at 0.
        int start = message.length() - 4, smileyLength = 0;

        start = (start < 0) ? 0 : start;
        do
        {
            // Stops only when the match reaches exactly the end of the message. If the loop runs
            // out, the last test was a one-character suffix, which no code matches, so
            // smileyLength is 0.
            if ((smileyLength = this.getSmileyLength(message.substring(start))) == message.length() - start) break;
        } while (++start <= message.length() - 1);
        if(smileyLength == 0) smileyLength = 1;
        return message.length() > 0 ? message.substring(0, message.length() - smileyLength) : message;
    }
    
    
    
    /**
     * Counts each smiley as one character: "a:)b" gives 3.
     */
    public int countDisplayChars(String message)
    {
        int length = 0, len = 0;
        
        for(int i=0;i<message.length();i++)
        {
            if((len = getSmileyLength(message.substring(i))) > 0)
            {
                i+= (len - 1);
            }
            length +=  1;
        }
        
        return length;
    }
            
    
    public int drawText(Graphics g, Font fnt, String text, int pixelX, int pixelY)
    {
        return drawColoredText(g, fnt, text, pixelX, pixelY, 0);
    }
    
    /**
     * fontColor 0 is white, 1 yellow, 2 green, 3 red, and any other value a blue; the return value
     * is the end pen x, the same value left in textX.
     */
    public int drawColoredText(Graphics g, Font fnt, String text, int pixelX, int pixelY, int fontColor)
    {
        int trackX=pixelX;
        g.setFont(fnt);     

        if(fontColor == 0)
        {
            g.setColor(255, 255, 255);
        }
        else if (fontColor == 1)
        {
            g.setColor(255, 255, 0);
        }
        else if (fontColor == 3)
        {
            g.setColor(255, 0, 0);
        }
        else if (fontColor == 2)
        {
            g.setColor(0, 255, 0);
        }
        else            
        {
            g.setColor(0, 100, 255);
        }
        
        textStartX = pixelX;
        textX = pixelX;
        int i = 0;//locate current character in string
        
        while(i < text.length())
        {
            // pixelX feeds the smiley position and trackX the glyph position; both advance by the
            // same amounts, so they stay equal.
            int len = drawSmileyPrefix(g, text.substring(i), pixelX, pixelY);

            if(len > 0)
            {
                // Together with the increment at the loop's end, this skips the whole code, e.g. 2
                // characters for ":)".
                i += len - 1;//reposition counter
                trackX+=32;
                pixelX+=32;
            }
            else
            {
                char ch = text.charAt(i);                                
                // Virtual coordinates are converted to device pixels with integer division, so
                // fractions are dropped.
                g.drawString(""+ch, trackX * GameScreen.screenWidth / ImageSprite.scaleX, pixelY * GameScreen.screenHeight/ ImageSprite.scaleY, Graphics.LEFT | Graphics.TOP);
                // Font widths are in device pixels and are converted back to virtual units before
                // advancing.
                trackX+= (fnt.stringWidth(""+ch)) * ImageSprite.scaleX / GameScreen.screenWidth;
                
                pixelX+= (fnt.stringWidth(""+ch)) * ImageSprite.scaleX / GameScreen.screenWidth;
            }
            
            i+=1;           
        }
        textX = trackX;
        return textX;
    }
    
  
    /**
     * Follows the same advance rules as drawColoredText without drawing, so wrapping decisions
     * match what is painted.
     */
    int measureText(Font fnt, String text)
    {
       int pixelX = 0;
       
        for(int i=0;i < text.length();i++)
        {            
            int len = 0;
            
            if((len = getSmileyLength(text.substring(i))) > 0)
            {
                i+= len - 1;
                pixelX+=32;
            }
            else
            {
                char ch = text.charAt(i);                
                pixelX += (fnt.stringWidth(""+ch)) * ImageSprite.scaleX / GameScreen.screenWidth;
            }
        }
        return pixelX;
    }
    
    public int getLineHeight(Font fnt)
    {
        // The same height-plus-baseline sum is used, plus a 5-unit gap, to step between wrapped
        // lines.
        return fnt.getHeight() + fnt.getBaselinePosition();
    }

    /**
     * Adjacent separators give empty strings, a leading one gives a leading "", and a trailing one
     * adds nothing: "a  b" gives ["a","","b"]. An empty input gives an empty array.
     */
    public String[] splitString(String s, String sep) {
        Vector vector = new Vector();

        int i = 0;
        int offset = 0;
        int length = sep.length();
        int len = s.length();

        while (i < len) {
            String tmpString = s.substring(i, i + length);
            if (tmpString.equals(sep)) {
                if (i == offset) {
                    vector.addElement("");
                } else if (i > offset) {
                    vector.addElement(s.substring(offset, i));
                }

                i += length;
                offset = i;
                // Cancels the increment below so scanning resumes exactly at the new offset.
                i -= 1;//otherwise counter will skip over last char
            }
            i += 1;
        }

        if (offset < len) {
            vector.addElement(s.substring(offset, len));
        }

        String[] result = new String[vector.size()];
        for (int i1 = 0; i1 < result.length; i1++) {
            result[i1] = (String) vector.elementAt(i1);
        }

        return result;
    }
    public int drawWrappedText(Graphics g, Font fnt, String text, int firstX, int pixelY, int lineWidth, int fontColor)
    {
        return drawAlignedWrappedText(g, fnt, text, firstX, pixelY, lineWidth, (byte)1, fontColor);        
    }  
    
    public int drawAlignedWrappedText(Graphics g, Font fnt, String text, int firstX, int pixelY, int lineWidth, byte align, int fontColor)
    {
        g.setFont(fnt);
        // Only lasts when the text yields no lines; each drawColoredText call below replaces it.
        textX = firstX + (lineWidth / 2);

        Vector lines = new Vector();
        
        
        String[] words = splitString(text, " ");
        int len = words.length;

        // Each pass builds one line. The inner loop leaves i on the last word it placed, so the
        // outer increment moves on to the first word that did not fit.
        for(int i=0;i<len;i++)
        {    
            int pixelX = 0;
            String lineStr = "";

            // Greedily adds words while the running width is still within lineWidth.
            while(pixelX <= lineWidth && i <= len-1)
            {
                String word = words[i];                
                
                // Words after the first are measured with their leading space, so the space counts
                // toward the width.
                if(lineStr.length() > 0)
                {
                    word = " "+word;                     
                }                
                int pixels = measureText(fnt, word);
                
                // a single word wider than the line is broken into pieces
                if(pixels > lineWidth && lineStr.length()==0)
                {
                     word = words[i];                     
                     int current = 0;
                     
                     do
                     {
                         // Finds the longest prefix, at least two characters, that fits the width.
                         // Example with 10-unit characters and lineWidth 25: "abcdef" gives the
                         // lines "ab", "cd" and "ef". The last piece stays in lineStr and is added
                         // at the end of the outer pass.
                         for(current = 1; (current+1) < word.length() && measureText(fnt, word.substring(0, current+2)) <= lineWidth;current++);
                         if(current + 1 < word.length())
                         {
                            lines.addElement(word.substring(0, current+1));
                            word = word.substring(current+1);
                        }
                        else
                        {
                             lineStr = word;
                             break;
                        }                                
                     }while(true);                               

                    break;
                }
                
                if(pixelX + pixels > lineWidth)
                {
                    // Gives the word back so it starts the next line.
                    i-=1;
                    break;
                }
                else
                {
                    lineStr+= lineStr.length() > 0 ? " " : "";
                }
                lineStr+=words[i];
                pixelX += pixels;
                i+=1;
            }
            lines.addElement(lineStr);
        }            

        int lineCount = 0;
        
        for(int i=0;i< lines.size();i++)
        {
            int overshoot = 5, pixels = measureText(fnt, (String)lines.elementAt(i));
            int textBounds = 5;
            
            
            if(align == 1)
            {
                overshoot = (lineWidth - pixels) / 2;
            }
            int drawX;
            if(align == 2)
            {
                drawX = firstX + (lineWidth-(pixels + textBounds));
            }
            else
            {
                drawX = firstX + overshoot;
            }

            this.drawColoredText(g, fnt, (String)lines.elementAt(i), drawX, pixelY, fontColor);

            pixelY += (fnt.getHeight() + fnt.getBaselinePosition()) + textBounds;
        }
        // The returned y lies below the last line, including its 5-unit gap, so a caller can
        // continue drawing there.
        return pixelY;
    }    
  
    /**
     * Replaces the last digits of source with the decimal value, e.g. ("000000", 42) gives
     * "000042"; a negative value also replaces one character for its minus sign, and source must
     * be at least as long as the digits.
     */
    public String overwriteTail(String source, long value)
    {
        String digits = Long.toString(value);
        return source.substring(0, source.length() - digits.length()) + digits;
    }
    public String overwriteTail(String source, int value)
    {
        String digits = Long.toString(value);
        return source.substring(0, source.length() - digits.length()) + digits;
    }    
}
