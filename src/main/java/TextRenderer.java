import javax.microedition.lcdui.Graphics;

public class TextRenderer {

   GameCanvas game;
   int[] pageBreaks;
   int pageStart, pageIndex, width, height, startX, startY,
   lineHeight, length, charCount, spacing;
   char[] punctuation = {'\u2026', '\uff0c', '\u3002', '\uff01', '\uff1f', '\uff5e', ',', '.', '!', '?', '~'};
   
   /**
    * pages sizes pageBreaks, so pageIndex must stay below it. startX and startY start at 6 and
    * 5 until drawText replaces them.
    */
   public TextRenderer(GameCanvas g, int pages, int w, int h, int lh, int sp) {
      game = g;
      lineHeight = lh;
      spacing = sp;
      width = w;
      height = h;
      startX = 6;
      startY = 5;
      pageBreaks = new int[pages];
   }
   
   /**
    * pageBreaks[pageIndex] holds the index where the current page stopped. It equals length once
    * the rest of the text fits.
    */
   public void scroll() {
      // scroll down
      if (game.isPressed(GameCanvas.KEY_DOWN_MASK)) {
         if (pageBreaks[pageIndex] == length) return;
         pageStart = pageBreaks[pageIndex];
         pageIndex++;
      }
      // scroll up
      if (game.isPressed(GameCanvas.KEY_UP_MASK)) {
         if (pageStart == 0) return;
         pageIndex--;
         // The first page always begins at 0. Later pages begin where the previous one broke.
         if (pageIndex == 0) pageStart = 0;
         else pageStart = pageBreaks[pageIndex - 1];
      }
      
   }
   
   public void drawChars(Graphics g, char[] data, int start, int length, int x, int y) {
      int lx = x, ty = y, c;
      for(int i = pageStart; i < length; i++) {
         if (lx > width + startX) { //if line overflow
            ty += lineHeight;
            lx = startX;
         }
         c = data[start + i];
         
         // if the next character is punctuation and the line is nearly full,
         // wrap before this character so the punctuation does not start a line
         if (i < length-1) {
            char cNext = data[start + i + 1];
            for(int j = 0; j < punctuation.length; j++) {
               if (cNext == punctuation[j] && lx > startX + width - spacing) {
                  ty += lineHeight;
                  lx = startX;
               }
            }
         }
         
         // Record where this page stopped so scroll() can start the next page there.
         if (ty > height + startY) { //if text overflow
            pageBreaks[pageIndex] = i;
            break;
         }
         
         g.drawChar((char) c, lx, ty  , Graphics.LEFT | Graphics.TOP);
         lx += spacing;
         // Reaching here means no break yet, so the text is marked as ending on this page.
         pageBreaks[pageIndex] = length;
      }
      
   }
   
   /**
    * startX and startY come from x and y before drawing. length is set after, for scroll() to
    * use.
    */
   public void drawText(Graphics g, String text, int x, int y) {
      this.startX = x;
      this.startY = y;
      drawChars(g, text.toCharArray(), 0, text.length(), x, y);
      length = text.length();
      charCount = length;
   }
}
