/*
 * Word-wraps a string with a given font and width into at most 50 stored lines, then draws a
 * window of visibleLines lines from scrollOffset. scrollDown pages that window forward a screen at
 * a time. wrapText fills the lines and resets the scroll to the top, so call it before drawText or
 * scrollDown. drawText puts a small downward arrow below the text while more lines follow, and
 * otherwise covers that spot with white.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
   private int maxWidth;
   private int topOffset;
   private Font font;
   private int lineCount = 0;
   private String[] lines = new String[50];
   private int scrollOffset = 0;
   private int visibleLines = 2;

   public ScrollableText(Font font, int maxWidth, int topOffset) {
      this.font = font;
      this.maxWidth = maxWidth;
      this.topOffset = topOffset;
      // topOffset acts as the text area height: 60 px with a 15 px font gives 4 lines, cut to 3;
      // values of 3 or less are kept.
      this.visibleLines = this.topOffset / this.font.getHeight();
      if (this.visibleLines > 3) {
         --this.visibleLines;
      }

   }

   /**
    * Pages by a full window. Example: 7 lines with 3 visible gives offsets 0, 3, 6; at 6, 6 + 3 is
    * not below 7, so it returns false and stays.
    */
   public final boolean scrollDown() {
      if (this.scrollOffset + this.visibleLines < this.lineCount) {
         this.scrollOffset += this.visibleLines;
         return true;
      } else {
         return false;
      }
   }

   // Breaks the text into lines at spaces so each fits within maxWidth
   public final void wrapText(String text) {
      this.lineCount = 0;
      this.scrollOffset = 0;
      int lastBreak = -1;
      int lineStart = 0;

      // Example, where "aa bb" fits but "aa bb cc" does not: breaks at 2 and then 5 are recorded,
      // "aa bb cc" is too wide, so "aa bb" is emitted and the space skipped; "cc" reaches the end
      // with no break in its line and is emitted whole. A single word wider than maxWidth also
      // becomes its own unbroken line.
      for(int searchFrom = 0; lineStart < text.length(); searchFrom = lastBreak + 1) {
         int spaceIndex = text.indexOf(' ', searchFrom);
         if (spaceIndex == -1) {
            spaceIndex = text.length();
         }

         String segment = text.substring(lineStart, spaceIndex);
         int segmentWidth = this.font.stringWidth(segment);
         if (segmentWidth <= this.maxWidth && spaceIndex != text.length()) {
            lastBreak = spaceIndex;
         } else {
            if (lastBreak >= lineStart) {
               if (spaceIndex == text.length() && segmentWidth <= this.maxWidth) {
                  lastBreak = text.length();
               }

               segment = text.substring(lineStart, lastBreak);
               this.lines[this.lineCount] = segment;
               ++this.lineCount;
               lineStart = lastBreak + 1;
               searchFrom = lineStart;
               continue;
            }

            this.lines[this.lineCount] = segment;
            ++this.lineCount;
            lineStart = spaceIndex;
         }
      }

      // Clears lines left from the previous text.
      for(int index = this.lineCount; index < this.lines.length; ++index) {
         this.lines[index] = null;
      }

   }

   public final void drawText(Graphics graphics, int x, int y) {
      int lineY = y;
      graphics.setFont(this.font);
      // The arrow is centred across maxWidth, 1 px below the text area.
      if (this.scrollOffset + this.visibleLines < this.lineCount) {
         drawArrow(graphics, x + (this.maxWidth - 5) / 2, lineY + this.topOffset + 1, true);
      } else {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(x + (this.maxWidth - 5) / 2, lineY + this.topOffset + 1, 5, 5);
      }

      graphics.setColor(255, 255, 255);

      for(int line = this.scrollOffset; line < this.lineCount && line - this.scrollOffset < this.visibleLines; lineY += this.font.getHeight()) {
         graphics.drawString(this.lines[line], x, lineY, Graphics.TOP | Graphics.LEFT);
         ++line;
      }

   }

   /**
    * Draws a 5 px wide, 3-row triangle pointing down, with its tip at (x + 2, y + 2); it is grey
    * when disabled.
    */
   public static final void drawArrow(Graphics graphics, int x, int y, boolean enabled) {
      if (enabled) {
         graphics.setColor(255, 255, 255);
      } else {
         graphics.setColor(64, 64, 64);
      }

      graphics.fillRect(x + 2, y + 2, 1, 1);
      graphics.fillRect(x + 1, y + 1, 3, 1);
      graphics.fillRect(x + 0, y + 0, 5, 1);
   }
}
