// Stand-in for the plain input listener of Nifty's Slick2D bridge (nifty-slick-renderer), which no
// registry serves. It takes the Slick events that Nifty did not consume; the game polls its keys itself.
package de.lessvoid.nifty.slick2d.input;

import org.newdawn.slick.Input;
import org.newdawn.slick.InputListener;

public class PlainSlickInputSystem implements InputListener {

  public void setInput(Input input) {
  }

  public boolean isAcceptingInput() {
    return true;
  }

  public void inputEnded() {
  }

  public void inputStarted() {
  }

  public void keyPressed(int key, char c) {
  }

  public void keyReleased(int key, char c) {
  }

  public void mouseWheelMoved(int change) {
  }

  public void mouseClicked(int button, int x, int y, int clickCount) {
  }

  public void mousePressed(int button, int x, int y) {
  }

  public void mouseReleased(int button, int x, int y) {
  }

  public void mouseMoved(int oldx, int oldy, int newx, int newy) {
  }

  public void mouseDragged(int oldx, int oldy, int newx, int newy) {
  }

  public void controllerLeftPressed(int controller) {
  }

  public void controllerLeftReleased(int controller) {
  }

  public void controllerRightPressed(int controller) {
  }

  public void controllerRightReleased(int controller) {
  }

  public void controllerUpPressed(int controller) {
  }

  public void controllerUpReleased(int controller) {
  }

  public void controllerDownPressed(int controller) {
  }

  public void controllerDownReleased(int controller) {
  }

  public void controllerButtonPressed(int controller, int button) {
  }

  public void controllerButtonReleased(int controller, int button) {
  }
}
