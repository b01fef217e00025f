import javax.microedition.lcdui.Graphics;

public class TextRenderer {

   GameCanvas game;
   int[] lineBreaks;
   int lineStart, lineIndex, left, top, indent, topMargin,
   lineHeight, length, charCount, spacing;
   char[] punctuation = {'\u2026', '\uff0c', '\u3002', '\uff01', '\uff1f', '\uff5e', ',', '.', '!', '?', '~'};
   
   /**
    * lines sizes lineBreaks, so lineIndex must stay below it. indent and topMargin start at 6 and
    * 5 until drawText replaces them.
    */
   public TextRenderer(GameCanvas g, int lines, int l, int t, int lh, int sp) {
      game = g;
      lineHeight = lh;
      spacing = sp;
      left = l;
      top = t;
      indent = 6;
      topMargin = 5;
      lineBreaks = new int[lines];
   }
   
   /**
    * lineBreaks[lineIndex] holds the index where the current page stopped. It equals length once
    * the rest of the text fits.
    */
   public void scroll() {
      // scroll down
      if (game.isPressed(GameCanvas.KEY_DOWN_MASK)) {
         if (lineBreaks[lineIndex] == length) return;
         lineStart = lineBreaks[lineIndex];
         lineIndex++;
      }
      // scroll up
      if (game.isPressed(GameCanvas.KEY_UP_MASK)) {
         if (lineStart == 0) return;
         lineIndex--;
         // The first page always begins at 0. Later pages begin where the previous one broke.
         if (lineIndex == 0) lineStart = 0;
         else lineStart = lineBreaks[lineIndex - 1];
      }
      
   }
   
   public void drawChars(Graphics g, char[] data, int start, int length, int x, int y) {
      int lx = x, ty = y, c;
      for(int i = lineStart; i < length; i++) {
         if (lx > left + indent) { //if line overflow
            ty += lineHeight;
            lx = indent;
         }
         c = data[start + i];
         
         // if the next character is punctuation and the line is nearly full,
         // wrap before this character so the punctuation does not start a line
         if (i < length-1) {
            char cNext = data[start + i + 1];
            for(int j = 0; j < punctuation.length; j++) {
               if (cNext == punctuation[j] && lx > indent + left - spacing) {
                  ty += lineHeight;
                  lx = indent;
               }
            }
         }
         
         // Record where this page stopped so scroll() can start the next page there.
         if (ty > top + topMargin) { //if text overflow
            lineBreaks[lineIndex] = i;
            break;
         }
         
         g.drawChar((char) c, lx, ty  , Graphics.LEFT | Graphics.TOP);
         lx += spacing;
         // Reaching here means no break yet, so the text is marked as ending on this page.
         lineBreaks[lineIndex] = length;
      }
      
   }
   
   /**
    * indent and topMargin come from x and y before drawing. length is set after, for scroll() to
    * use.
    */
   public void drawText(Graphics g, String text, int x, int y) {
      this.indent = x;
      this.topMargin = y;
      drawChars(g, text.toCharArray(), 0, text.length(), x, y);
      length = text.length();
      charCount = length;
   }
}
