/*
 * Turns strings into lines of glyph indices for a bitmap font and draws them glyph by glyph from
 * one font image. The constructor loads the font image once per font, splits the text at "\n",
 * wraps each piece as wrapMode asks, and keeps each line as two big-endian width bytes followed by
 * charset indices. Index 0 is measured and drawn as a blank the width of a space. The drawing
 * methods go through drawLines to drawLine, which clips to each glyph and shifts the image under
 * it. Metrics come from the inherited FontData tables.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer extends FontData {
   /**
    * One image per font, shared by every instance; if loading fails the slot stays null and glyphs
    * still advance but are not drawn.
    */
   private static Image[] fontImages = new Image[fontNames.length];
   private boolean active = false;
   private int counter = 0;
   private byte[][] lines;
   public short lineCount = 0;
   public byte fontIndex = 0;
   private short baseWidth = 0;
   private byte lastFontIndex = 0;
   private short lastBaseWidth = 0;
   private byte state;

   /**
    * wrapMode 0 wraps at targetWidth, 1 effectively never wraps, 2 keeps only the first wrapped
    * line, and 3 or 4 cap the text at 1 or 2 lines ending in an ellipsis. Any other value leaves
    * parsedLines null and the loop below throws.
    */
   public TextRenderer(String sourceText, int fontId, int targetWidth, byte wrapMode) {
      if (fontImages[fontId] == null) {
         String resourcePath = "/fnts/" + fontNames[fontId] + ".png";

         try {
            fontImages[fontId] = Image.createImage(resourcePath);
         } catch (IOException e) {
            DoomCity.log("Can't to load file: " + resourcePath);
            e.printStackTrace();
         }
      }

      // Splits the input at its explicit line breaks.
      String[] textLines = splitString(sourceText, "\n");
      Vector wrappedLines = new Vector();

      for (int i = 0; i < textLines.length; ++i) {
         byte[][] parsedLines = null;
         switch (wrapMode) {
            case 0 -> parsedLines = parseText(textLines[i], fontId, targetWidth);
            case 1 -> parsedLines = parseText(textLines[i], fontId, Short.MAX_VALUE /* No wrapping (limit to 32767). */);
            case 2 -> {
               byte[][] linesByNewline = parseText(textLines[i], fontId, targetWidth);
               byte[][] singleLine = new byte[1][];
               // Split pieces are never null and never contain '\n', so parseText returns at least
               // one line here.
               singleLine[0] = linesByNewline[0];
               parsedLines = singleLine;
               clearArray(linesByNewline);
            }
            case 3 -> parsedLines = wrapTextBytes(textLines[i], fontId, targetWidth, 1);
            case 4 -> parsedLines = wrapTextBytes(textLines[i], fontId, targetWidth, 2);
         }

         for (int j = 0; j < parsedLines.length; ++j) {
            wrappedLines.addElement(parsedLines[j]);
         }

         // Only the array slots are nulled; the line rows live on in the Vector.
         clearArray(parsedLines);
      }

      this.lines = new byte[wrappedLines.size()][];

      for (int i = 0; i < wrappedLines.size(); ++i) {
         this.lines[i] = (byte[])((byte[])wrappedLines.elementAt(i));
      }

      wrappedLines.removeAllElements();
      this.lastBaseWidth = this.baseWidth = (short)targetWidth;
      this.lastFontIndex = this.fontIndex = (byte)fontId;
      this.lineCount = (short)this.lines.length;
      this.state = 0;
   }

   private static byte[][] wrapTextBytes(String text, int fontId, int maxWidth, int maxLines) {
      byte[][] result = null;
      byte[][] parsed = parseText(text, fontId, maxWidth);
      // Past maxLines, the last kept line is cut and ends in an ellipsis.
      if (parsed.length > maxLines) {
         // The ellipsis is three dots wide; e.g. 2-pixel dots with spacing give 6.
         int ellipsisWidth = 3 * charWidth('.', fontId);
         int dotGlyph = indexOfChar('.', fontId);
         int lineWidth = readLineWidth(parsed[maxLines - 1]);
         int removedCount = 0;

         // Drops glyphs from the end until the line plus the ellipsis fits, never touching the two
         // width bytes; e.g. width 48 and max 50 remove glyphs until 44 or less.
         for (int k = parsed[maxLines - 1].length - 1; k >= 2; --k) {
            int glyph = parsed[maxLines - 1][k] & 255;
            // Masking with 255 never gives -1, so only glyph 0 uses the space width.
            lineWidth -= glyph != -1 && glyph != 0 ? (byte)(glyphOffsets[fontId][glyph] - glyphOffsets[fontId][glyph - 1] + charSpacing[fontId]) : spaceWidths[fontId];
            ++removedCount;
            if (lineWidth <= maxWidth - ellipsisWidth) {
               break;
            }
         }

         lineWidth += ellipsisWidth;
         // Width is stored high byte first; e.g. 300 becomes 1 and 44.
         parsed[maxLines - 1][0] = (byte)(lineWidth / 256);
         parsed[maxLines - 1][1] = (byte)(lineWidth % 256);
         byte[] truncated = new byte[parsed[maxLines - 1].length - removedCount + 3];
         System.arraycopy(parsed[maxLines - 1], 0, truncated, 0, parsed[maxLines - 1].length - removedCount);
         truncated[truncated.length - 3] = (byte)dotGlyph;
         truncated[truncated.length - 2] = (byte)dotGlyph;
         truncated[truncated.length - 1] = (byte)dotGlyph;
         result = new byte[maxLines][];

         // Lines after maxLines are dropped.
         for (int k = 0; k < maxLines - 1; ++k) {
            result[k] = parsed[k];
         }

         result[maxLines - 1] = truncated;
      } else {
         result = parsed;
      }

      return result;
   }

   private static byte charWidth(char c, int fontId) {
      int glyph = indexOfChar(c, fontId);
      // Advance is the glyph's cell width from neighbouring offsets plus the font's spacing.
      return (byte)(glyph == -1 || glyph == 0 ? spaceWidths[fontId] : glyphOffsets[fontId][glyph] - glyphOffsets[fontId][glyph - 1] + charSpacing[fontId]);
   }

   public final short getLineWidth(int lineIndex) {
      // Indices past the end log and return -1.
      if (lineIndex >= this.lines.length) {
         DoomCity.log("ERROR!!! getLineWidth: Invalide indxLine = " + lineIndex);
         return -1;
      } else {
         return readLineWidth(this.lines[lineIndex]);
      }
   }

   private static short readLineWidth(byte[] line) {
      // Reads the two bytes as an unsigned big-endian value; e.g. 1 and 44 give 300.
      return (short)(((short)(line[0] & 255) << 8) + (short)(line[1] & 255));
   }

   // Breaks the text at spaces or punctuation into lines narrower than maxLineWidth.
   private static byte[][] parseText(String text, int fontIndex, int maxLineWidth) {
      // Null gives no lines and whitespace-only gives one line of three zero bytes: width 0 and a
      // single blank glyph. Text holding '\n' is rejected.
      if (text == null) {
         DoomCity.log("ERROR in parseTextNew!!! TEXT FOR PARSE IS EMPTY");
         return new byte[0][];
      } else if (text.trim().equals("")) {
         return new byte[1][3];
      } else if (text.indexOf('\n') != -1) {
         DoomCity.log("ERROR in parseTextNew!!! TEXT FOR PARSE IS CONTAINS EOL SYMBOL");
         return new byte[0][];
      } else {
      // Each line's text, and its width beside it.
      Vector lineBuilders = new Vector();
      Vector lineWidths = new Vector();
         int start = 0;
         // Index of the last break character in the current line, and the line width measured
         // before it.
         int lastBreakIndex = -1;
         int currentLineWidth = 0;
         int widthAtBreak = 0;

      for (int i = 0; i < text.length(); ++i) {
         char currentChar = text.charAt(i);
         int charWidth = charWidth(currentChar, fontIndex);
         // A line overflows when its width would reach maxLineWidth.
         if (maxLineWidth <= currentLineWidth + charWidth) {
            // No break character since the line started, so the text is cut in the middle of a
            // word.
            if (lastBreakIndex <= start) {
                  if (maxLineWidth == currentLineWidth + charWidth || currentLineWidth == 0) {
                     // When the character fits exactly, or is the line's only one, it belongs to
                     // this line; otherwise the next line starts with it.
                     currentLineWidth += charWidth;
                     ++i;
                  }
                  String lineContent = text.substring(start, i);
                  if (!lineContent.trim().equals("")) {
                     lineBuilders.addElement(lineContent);
                     lineWidths.addElement(new Integer(currentLineWidth));
                  }
                  start = i;
                  // Decrementing i makes the loop revisit the new start character; lastBreakIndex
                  // drops below start so this path holds until a new break appears. E.g. 6-pixel
                  // glyphs and max 20 turn "abcd" into "abc" (18) and then "d".
                  lastBreakIndex = --i;
                  currentLineWidth = 0;
            } else {
                  // The line keeps its break character, but its recorded width excludes it. E.g.
                  // 6-pixel glyphs and max 30 make "go now" into "go " with width 12 and restart
                  // at "now".
                  String lineContent = text.substring(start, lastBreakIndex + 1);
                  if (!lineContent.trim().equals("")) {
                     lineBuilders.addElement(lineContent);
                     lineWidths.addElement(new Integer(widthAtBreak));
                  }
                  i = lastBreakIndex;
                  start = lastBreakIndex + 1;
                  currentLineWidth = 0;
               }
         } else {
            currentLineWidth += charWidth;
            switch (currentChar) {
               case ' ':
               case '!':
               case '+':
               case ',':
               case '-':
               case '.':
               case ':':
               case ';':
               case '?':
                  lastBreakIndex = i;
                  widthAtBreak = currentLineWidth - charWidth;
                  break;
            }
         }
      }

      // Whatever follows the last break becomes the final line, with its running width.
      String remainder = text.substring(start);
      if (!remainder.trim().equals("")) {
         lineBuilders.addElement(remainder);
         lineWidths.addElement(new Integer(currentLineWidth));
      }

         byte[][] result = new byte[lineBuilders.size()][];

      for (int i = 0; i < result.length; ++i) {
            String lineContent = (String)lineBuilders.elementAt(i);
            String trimmed = lineContent.trim();
            // Text is trimmed here, but the width was measured before trimming.
            result[i] = new byte[trimmed.length() + 2];
            short lineWidth = ((Integer)lineWidths.elementAt(i)).shortValue();
         // Store width as two bytes.
         result[i][0] = (byte)(lineWidth / 256);
         result[i][1] = (byte)(lineWidth % 256);

         for (int j = 0; j < trimmed.length(); ++j) {
            int glyphIndex = indexOfChar(trimmed.charAt(j), fontIndex);
            if (glyphIndex == -1) {
               glyphIndex = 0;
            }

            // Stored as a byte and read back with & 255, so indices up to 255 fit.
            result[i][j + 2] = (byte)glyphIndex;
         }
      }

      return result;
      }
   }

   public final void drawText(Graphics g, int x, int y, int align) {
      this.drawLines(g, x, y, 0, this.lineCount - 1, align, fontHeights[this.fontIndex]);
   }

   public final void drawTextRange(Graphics g, int xOffset, int yOffset, int sLine, int eLine) {
      // Ranges are always drawn with anchor 1, which centres them.
      this.drawLines(g, xOffset, yOffset, sLine, eLine, 1, fontHeights[this.fontIndex]);
   }

   private void drawLines(Graphics g, int xOffset, int yOffset, int sLine, int eLine, int alignType, int lineStep) {
      int step = lineStep;
      if (sLine <= this.lines.length && eLine < this.lines.length && sLine <= eLine) {
         for (int i = sLine; i <= eLine; ++i) {
            this.drawLine(g, xOffset, yOffset + (i - sLine) * step, i, alignType);
         }
      } else {
         DoomCity.log("ERROR!!! drawFromLine: StartLine = " + sLine + "; EndLine = " + eLine);
      }
   }

   public final void drawLine(Graphics g, int xPos, int yPos, int lineIdx, int align) {
      // The caller's clip is saved so it can be restored after each glyph.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int alignFlags = align;
      int alignOffset = 0;
      // Mask 13 keeps the horizontal anchor bits of Graphics (HCENTER 1, LEFT 4, RIGHT 8), so
      // vertical bits are ignored; any other mix logs an error and falls back to left.
      switch (alignFlags & 13) {
            case 1 -> // centred: back by half the line's width
               alignOffset = -readLineWidth(lines[lineIdx]) >> 1;
            case 4 -> alignOffset = 0;
            case 8 -> // right: back by the whole line's width
               alignOffset = -readLineWidth(lines[lineIdx]);
            default -> {
               DoomCity.log("Error! Invalide value of anchor point = " + alignFlags);
               alignOffset = 0;
            }
        }
        int actualX = xPos + alignOffset;
        int actualY = yPos;
      if (this.fontIndex != this.lastFontIndex || this.baseWidth != this.lastBaseWidth) {
         this.lastFontIndex = this.fontIndex;
         this.lastBaseWidth = this.baseWidth;
      }

         if (lineIdx >= this.lines.length) {
            DoomCity.log("ERROR!!! drawLine: Invalide curLine = " + lineIdx);
            return;
      } else {
         // Draws each glyph of the line, restoring the clip before the next one.
         for (int i = 2; i < this.lines[lineIdx].length; ++i) {
            int curlineChar = actualX;
            int charIndex = this.lines[lineIdx][i] & 255;
            int curLineY = actualY;
            int curChar = actualX;
            Graphics toClipG = g;
            short charH = fontHeights[this.fontIndex];
            int charClipW;
            if (charIndex == 0) {
               // A blank glyph only advances by the space width; nothing is drawn.
               toClipG.clipRect(curChar, curLineY, spaceWidths[this.fontIndex] + charSpacing[this.fontIndex], charH);
               charClipW = spaceWidths[this.fontIndex];
            } else {
               // Glyph i occupies image x from glyphOffsets[i-1] to glyphOffsets[i], in row
               // glyphRows[i] of font height.
               short glyphX = glyphOffsets[this.fontIndex][charIndex - 1];
               int glyphW = glyphOffsets[this.fontIndex][charIndex] - glyphX;
               int glyphY = fontHeights[this.fontIndex] * glyphRows[this.fontIndex][charIndex];
               toClipG.clipRect(curChar, curLineY, glyphW + charSpacing[this.fontIndex], charH);
               // clipRect intersects, so the second call narrows the clip to the glyph alone and
               // leaves out the spacing.
               toClipG.clipRect(curChar, curLineY, glyphW, charH);
               if (fontImages[this.fontIndex] != null) {
                  // The image is offset so the glyph's cell lands at the pen position; anchor 20
                  // is TOP | LEFT.
                  toClipG.drawImage(fontImages[this.fontIndex], curChar - glyphX, curLineY - glyphY, 20);
               }

               charClipW = glyphW + charSpacing[this.fontIndex];
            }

            actualX = curlineChar + charClipW;
            // Restored because clipRect only shrinks the clip, and without this every later glyph
            // would be clipped away.
            g.setClip(clipX, clipY, clipW, clipH);
         }
      }
   }

   private static int indexOfChar(char c, int i) {
      // Position in the font's charset string, or -1 if the character is absent.
      return charsets[i].indexOf(c);
   }

   public static String[] splitString(String s, String c) {
      // Null or blank input yields one empty string.
      if (s != null && !s.trim().equals("")) {
         Vector StringList = new Vector();
         int j = 0;

         int i;
         // Splits at each separator; e.g. "a\n\nb" gives "a", "", "b", and a trailing separator
         // adds no empty last piece.
         for (int pos = 0; pos < s.length(); pos = j) {
            if ((i = s.indexOf(c, pos)) == -1) {
               StringList.addElement(s.substring(j));
               break;
            }

            StringList.addElement(s.substring(j, i));
            j = i + c.length();
         }

         String[] StringArray = new String[StringList.size()];

         for (i = 0; i < StringList.size(); ++i) {
            StringArray[i] = (String)StringList.elementAt(i);
         }

         return StringArray;
      } else {
         String[] StringArray = new String[1];
         StringArray[0] = "";
         return StringArray;
      }
   }

   /**
    * Nulls every slot and always returns null.
    */
   private static Object[] clearArray(Object[] array) {
      if (array != null) {
         for (int i = 0; i < array.length; ++i) {
            array[i] = null;
         }
      }

      return null;
   }
}
