// Stand-in for the input system of Nifty's Slick2D bridge (nifty-slick-renderer), which no registry
// serves. Added to Slick's Input as a listener, it queues Slick's mouse and key events and hands them
// to Nifty; the events Nifty does not consume go on to the listener it was made with.
package de.lessvoid.nifty.slick2d.input;

import de.lessvoid.nifty.NiftyInputConsumer;
import de.lessvoid.nifty.input.keyboard.KeyboardInputEvent;
import de.lessvoid.nifty.spi.input.InputSystem;
import de.lessvoid.nifty.tools.resourceloader.NiftyResourceLoader;

import java.util.ArrayDeque;
import java.util.Queue;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.Input;
import org.newdawn.slick.InputListener;

public class SlickSlickInputSystem extends PlainSlickInputSystem implements InputSystem {

  private final InputListener listener;
  private final Queue<Runnable> events = new ArrayDeque<>();
  private Input input;
  private NiftyInputConsumer consumer;
  private int mouseX, mouseY, mouseButton = -1;

  public SlickSlickInputSystem(InputListener listener) {
    this.listener = listener;
  }

  @Override
  public void setInput(Input input) {
    this.input = input;
    listener.setInput(input);
  }

  public void setResourceLoader(NiftyResourceLoader resourceLoader) {
  }

  public void forwardEvents(NiftyInputConsumer inputEventConsumer) {
    consumer = inputEventConsumer;
    while (!events.isEmpty()) {
      events.poll().run();
    }
  }

  public void setMousePosition(int x, int y) {
    Mouse.setCursorPosition(x, Display.getHeight() - y);
  }

  private void mouse(int x, int y, int wheel, int button, boolean pressed, Runnable unconsumed) {
    events.add(() -> {
      if (!consumer.processMouseEvent(x, y, wheel, button, pressed)) {
        unconsumed.run();
      }
    });
  }

  private void key(int key, char c, boolean down, Runnable unconsumed) {
    boolean shift = input.isKeyDown(Input.KEY_LSHIFT) || input.isKeyDown(Input.KEY_RSHIFT);
    boolean control = input.isKeyDown(Input.KEY_LCONTROL) || input.isKeyDown(Input.KEY_RCONTROL);
    KeyboardInputEvent event = new KeyboardInputEvent(key, c, down, shift, control);
    events.add(() -> {
      if (!consumer.processKeyboardEvent(event)) {
        unconsumed.run();
      }
    });
  }

  @Override
  public void keyPressed(int key, char c) {
    key(key, c, true, () -> listener.keyPressed(key, c));
  }

  @Override
  public void keyReleased(int key, char c) {
    key(key, c, false, () -> listener.keyReleased(key, c));
  }

  @Override
  public void mouseWheelMoved(int change) {
    mouse(mouseX, mouseY, change, mouseButton, mouseButton != -1, () -> listener.mouseWheelMoved(change));
  }

  @Override
  public void mousePressed(int button, int x, int y) {
    mouseX = x;
    mouseY = y;
    mouseButton = button;
    mouse(x, y, 0, button, true, () -> listener.mousePressed(button, x, y));
  }

  @Override
  public void mouseReleased(int button, int x, int y) {
    mouseX = x;
    mouseY = y;
    mouseButton = -1;
    mouse(x, y, 0, button, false, () -> listener.mouseReleased(button, x, y));
  }

  @Override
  public void mouseMoved(int oldx, int oldy, int newx, int newy) {
    mouseX = newx;
    mouseY = newy;
    mouse(newx, newy, 0, -1, false, () -> listener.mouseMoved(oldx, oldy, newx, newy));
  }

  @Override
  public void mouseDragged(int oldx, int oldy, int newx, int newy) {
    mouseX = newx;
    mouseY = newy;
    mouse(newx, newy, 0, mouseButton, true, () -> listener.mouseDragged(oldx, oldy, newx, newy));
  }
}
