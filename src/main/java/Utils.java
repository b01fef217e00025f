/*
 * Static helpers for drawing part of an image through the clip, with an optional rotation or flip
 * offset, and for copying a region. They also test two rectangles for overlap and save or load an
 * int array as the first record of the "data" record store. The private constructor keeps the
 * class from being instantiated.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Utils {

    private static Random random = new Random();

    private Utils() {}

    // direction: 0 (none), 90, 180, 270, 8192 (horizontal flip), 16384 (vertical flip)
    public static void drawRotated(Graphics g, Image img, int x, int y, int rx,
                                   int ry, int width, int height, int direction) {
        // Only the clip size is saved; the end restores a clip at origin 0, 0 with that size.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Nothing is drawn when the region starts at or beyond the clip size.
        if (x >= clipWidth || y >= clipHeight) {
            return;
        }
        if (direction == 0) {
            // For example, rx 7, ry 0 at x 149 draws img at x 142, so the 7 by 12 clip shows
            // source columns 7 to 13.
            g.setClip(x, y, width, height);
            g.drawImage(img, x - rx, y - ry, 0);
        } else {
            // img is drawn unrotated; only the clip and offsets change. The offsets are measured
            // from the opposite edge for flipped axes. Any other nonzero direction keeps the
            // current clip and draws at (x, y).
            switch (direction) {
            case 270:
                // Quarter turns swap the clip's width and height.
                g.setClip(x, y, height, width);
                x -= ry;
                y -= img.getWidth() - rx - width;
                break;
            case 90:
                g.setClip(x, y, height, width);
                x -= img.getHeight() - ry - height;
                y -= rx;
                break;
            case 180:
                g.setClip(x, y, width, height);
                // For example, img width 14, rx 0 and width 7 give x -= 7.
                x -= img.getWidth() - rx - width;
                y -= img.getHeight() - ry - height;
                break;
            case 8192:
                g.setClip(x, y, width, height);
                x -= img.getWidth() - rx - width;
                y -= ry;
                break;
            case 16384:
                g.setClip(x, y, width, height);
                x -= rx;
                y -= img.getHeight() - ry - height;
                break;
            }
            g.drawImage(img, x, y, 0);
        }
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    public static void drawRegion(Graphics g, Image image, int x_src, int y_src, 
                                    int width, int height, 
                                    int x_dest, int y_dest) {
        // The offsets place source point (x_src, y_src) at (x_dest, y_dest).
        int x_offset = x_dest - x_src;
        int y_offset = y_dest - y_src;
        
        g.setClip(x_dest, y_dest, width, height);
        g.drawImage(image, x_offset, y_offset, 0);
        // Resets to a fixed 176 by 208 clip, not the previous one.
        g.setClip(0, 0, 176, 208);
        
    }
    
    public static boolean intersects(int x0, int y0, int w0, int h0, int x1,
                                     int y1, int w1, int h1) {
        // Edges are inclusive, so touching rectangles count: x0 0 with w0 10 meets x1 10.
        if(x0 + w0 >= x1 && x0 <= x1 + w1 && y0 + h0 >= y1 && y0 <= y1 + h1)
            return true;
        return false;
    }

   public static boolean loadData(int[] data) throws Exception {
       // Opens the store, creating it if absent.
       RecordStore rs = RecordStore.openRecordStore("data", true);
       RecordEnumeration e = rs.enumerateRecords(null, null, false);
       if(e.hasNextElement()) {
           ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
           DataInputStream in = new DataInputStream(bais);
           // Fills data.length ints from the first record; a shorter record makes readInt throw.
           // Null data returns true without reading.
           if (null != data) {
               for (int i = 0; i < data.length; i++)
                  data[i] = in.readInt();
           }
           rs.closeRecordStore();
           return true;
       }
       rs.closeRecordStore();
       return false;
   }

   public static void saveData(int[] data) throws Exception {

       RecordStore rs = RecordStore.openRecordStore("data", true);
       RecordEnumeration e = rs.enumerateRecords(null, null, false);

       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       DataOutputStream out = new DataOutputStream(baos);

       // Null data writes an empty record.
       if (null != data) {
           for (int i = 0; i < data.length; i++)
              out.writeInt(data[i]);
       }

       byte[] bytes = baos.toByteArray();
       // Overwrites the first record if one exists, otherwise adds one, so loadData reads back
       // this record.
       if(e.hasNextElement()) {
           rs.setRecord(e.nextRecordId(), bytes, 0, bytes.length);
       } else {
           rs.addRecord(bytes, 0, bytes.length);
       }

       rs.closeRecordStore();

   }

   
   
}
