/*
 * A Widget whose paint fills the whole screen with black, and which returns one of three App
 * images chosen by a key string. It loads App's image index before the lookup and releases images
 * after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BackdropScreen extends Widget {
   BackdropScreen(int x, int y) {
      super(x, y);
   }

   public final Image loadImage(String key) {
      // Any exception, including the NullPointerException from a null key, makes the method return
      // null.
      try {
         App.loadImageIndex();
         Image image;
         if(key.toLowerCase().compareTo("24342") == 0) {
            image = App.loadImage(29);
         } else if(key.toLowerCase().compareTo("27022") == 0) {
            image = App.loadImage(30);
         } else {
            image = App.loadImage(31);
         }

         App.releaseImages();
         return image;
      } catch (Exception e) {
         return null;
      }
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Player.screenRect[2], Player.screenRect[3]);
   }
}
