// Stand-in for Nifty's LWJGL renderer (nifty-lwjgl-renderer), which no registry serves.
// It draws Nifty's screens through Slick2D: images as Slick Images, fonts as AngelCodeFonts.
package de.lessvoid.nifty.renderer.lwjgl.render;

import de.lessvoid.nifty.render.BlendMode;
import de.lessvoid.nifty.spi.render.MouseCursor;
import de.lessvoid.nifty.spi.render.RenderDevice;
import de.lessvoid.nifty.spi.render.RenderFont;
import de.lessvoid.nifty.spi.render.RenderImage;
import de.lessvoid.nifty.tools.Color;
import de.lessvoid.nifty.tools.resourceloader.NiftyResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Cursor;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.AngelCodeFont;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.opengl.CursorLoader;
import org.newdawn.slick.opengl.TextureImpl;
import org.newdawn.slick.util.ResourceLoader;

public class LwjglRenderDevice implements RenderDevice {

  private static final Pattern PAGE = Pattern.compile("page id=0 file=\"([^\"]+)\"");

  /**
   * The resource loader is ignored here and every file is opened through Slick's own loaders,
   * whereas Nifty's LWJGL renderer keeps the loader and loads its images and fonts through it.
   */
  public void setResourceLoader(NiftyResourceLoader resourceLoader) {
  }

  public RenderImage createImage(String filename, boolean filterLinear) {
    try {
      return new SlickRenderImage(new Image(filename, false, filterLinear ? Image.FILTER_LINEAR : Image.FILTER_NEAREST));
    } catch (SlickException e) {
      System.err.println("Can't load image " + filename + " - " + e.getMessage());
      return null;
    }
  }

  public RenderFont createFont(String filename) {
    // the page image is named inside the descriptor, relative to it
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(ResourceLoader.getResourceAsStream(filename)))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher page = PAGE.matcher(line);
        if (page.find()) {
          String dir = filename.contains("/") ? filename.substring(0, filename.lastIndexOf('/') + 1) : "";
          // Only the page with id 0 is handed to Slick, so a font whose glyphs spread over more
          // pages loses those glyphs, unlike Nifty's own font loading, which reads every page of
          // the descriptor.
          return new SlickRenderFont(new AngelCodeFont(filename, dir + page.group(1)));
        }
      }
    } catch (IOException | SlickException | RuntimeException e) {
      System.err.println("Can't load font " + filename + " - " + e.getMessage());
    }
    return null;
  }

  public int getWidth() {
    return Display.getWidth();
  }

  public int getHeight() {
    return Display.getHeight();
  }

  public void beginFrame() {
  }

  public void endFrame() {
  }

  public void clear() {
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
  }

  public void setBlendMode(BlendMode renderMode) {
    GL11.glEnable(GL11.GL_BLEND);
    if (renderMode == BlendMode.MULIPLY) {
      GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
    } else {
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

  public void renderQuad(int x, int y, int width, int height, Color color) {
    renderQuad(x, y, width, height, color, color, color, color);
  }

  public void renderQuad(int x, int y, int width, int height, Color topLeft, Color topRight, Color bottomRight, Color bottomLeft) {
    TextureImpl.bindNone();
    GL11.glBegin(GL11.GL_QUADS);
    vertex(topLeft, x, y);
    vertex(topRight, x + width, y);
    vertex(bottomRight, x + width, y + height);
    vertex(bottomLeft, x, y + height);
    GL11.glEnd();
  }

  private static void vertex(Color color, int x, int y) {
    GL11.glColor4f(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    GL11.glVertex2i(x, y);
  }

  public void renderImage(RenderImage image, int x, int y, int width, int height, Color color, float imageScale) {
    scaled(x + width / 2f, y + height / 2f, imageScale);
    ((SlickRenderImage) image).image.draw(x, y, width, height, slick(color));
    GL11.glPopMatrix();
  }

  public void renderImage(RenderImage image, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH,
                          Color color, float scale, int centerX, int centerY) {
    scaled(centerX, centerY, scale);
    ((SlickRenderImage) image).image.draw(x, y, x + w, y + h, srcX, srcY, srcX + srcW, srcY + srcH, slick(color));
    GL11.glPopMatrix();
  }

  public void renderFont(RenderFont font, String text, int x, int y, Color fontColor, float sizeX, float sizeY) {
    GL11.glPushMatrix();
    GL11.glTranslatef(x, y, 0);
    GL11.glScalef(sizeX, sizeY, 1);
    ((SlickRenderFont) font).font.drawString(0, 0, text, slick(fontColor));
    GL11.glPopMatrix();
  }

  public void enableClip(int x0, int y0, int x1, int y1) {
    GL11.glEnable(GL11.GL_SCISSOR_TEST);
    GL11.glScissor(x0, getHeight() - y1, x1 - x0, y1 - y0);
  }

  public void disableClip() {
    GL11.glDisable(GL11.GL_SCISSOR_TEST);
  }

  public MouseCursor createMouseCursor(String filename, int hotspotX, int hotspotY) throws IOException {
    try {
      final Cursor cursor = CursorLoader.get().getCursor(filename, hotspotX, hotspotY);
      return new MouseCursor() {
        public void enable() {
          setCursor(cursor);
        }

        public void disable() {
          setCursor(null);
        }

        public void dispose() {
          cursor.destroy();
        }
      };
    } catch (LWJGLException e) {
      throw new IOException(e);
    }
  }

  public void enableMouseCursor(MouseCursor mouseCursor) {
    mouseCursor.enable();
  }

  public void disableMouseCursor() {
    setCursor(null);
  }

  private static void setCursor(Cursor cursor) {
    try {
      Mouse.setNativeCursor(cursor);
    } catch (LWJGLException e) {
      System.err.println("Can't set mouse cursor - " + e.getMessage());
    }
  }

  private static void scaled(float centerX, float centerY, float scale) {
    GL11.glPushMatrix();
    GL11.glTranslatef(centerX, centerY, 0);
    GL11.glScalef(scale, scale, 1);
    GL11.glTranslatef(-centerX, -centerY, 0);
  }

  private static org.newdawn.slick.Color slick(Color color) {
    return new org.newdawn.slick.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
  }

  private static final class SlickRenderImage implements RenderImage {
    private final Image image;

    SlickRenderImage(Image image) {
      this.image = image;
    }

    public int getWidth() {
      return image.getWidth();
    }

    public int getHeight() {
      return image.getHeight();
    }

    /**
     * Empty, so the Slick image and its texture are never released through this handle, although
     * RenderImage.dispose is there to free an image's resources.
     */
    public void dispose() {
    }
  }

  private static final class SlickRenderFont implements RenderFont {
    private final AngelCodeFont font;

    SlickRenderFont(AngelCodeFont font) {
      this.font = font;
    }

    public int getWidth(String text) {
      return font.getWidth(text);
    }

    public int getWidth(String text, float size) {
      return (int) (font.getWidth(text) * size);
    }

    public int getHeight() {
      return font.getLineHeight();
    }

    public int getCharacterAdvance(char currentCharacter, char nextCharacter, float size) {
      // the width the pair gains by this character, so kerning and spaces count
      String next = String.valueOf(nextCharacter);
      return (int) ((font.getWidth(currentCharacter + next) - font.getWidth(next)) * size);
    }

    /**
     * Empty as well, so the font's page image stays loaded after Nifty disposes of the font.
     */
    public void dispose() {
    }
  }
}
