/*
 * Startup code: the constructor reads the app version, the saved language, the stored mode and
 * settings into static fields that other classes read. startApp hands control to Main002 once for
 * the banner, Main002 then calls xxRestart, and picking a language loads that language's resource
 * page, persists it and opens MainCanvas.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.Packet;

/**
 * MIDlet entry point. After the banner, xxRestart alone picks the first screen: the language picker when no
 * language is saved or no stored credential exists, otherwise the main canvas.
 */
public class Main extends MIDlet implements CommandListener {

  public static int MODE_LOCAL = 1;
  public static int MODE_ONLINE = 2;

  /**
   * Defaults to online; the constructor switches to local only when stored setting 10 equals
   * MODE_LOCAL.
   */
  public static int mode = MODE_ONLINE;

  public static String version;

  Display display;

  public static String[] languageNames = null;

  public List languageList = null;
  public Command exitCommand;
  public Command selectCommand;

  public Packet languageData = null;

  public static String language;

  boolean xxRunning;
  /**
   * Prevents a resumed startApp, after pauseApp, from showing the banner again.
   */
  private boolean bannerShown;

  public Main() {

    version = getAppProperty("MIDlet-Version");
    language = MainCanvas.loadLanguage();

    if (MainCanvas.loadSetting(10) == MODE_LOCAL)
      mode = MODE_LOCAL;

    MainCanvas.loadSettings();
    MainCanvas.currentContact = MainCanvas.loadSettings(false);
  }

  /**
   * Shows the first screen once the banner ends (Main002.runMIDlet).
   */
  void xxRestart() {
    if (language == null || MainCanvas.settings.getString((short) 1).length() == 0) {
      display = Display.getDisplay(this);
      buildLanguageList();
      display.setCurrent(languageList);
    }
    else {
      MainCanvas mainCanvas = new MainCanvas(this);
      display = Display.getDisplay(this);
      display.setCurrent(mainCanvas);
    }
  }
  protected void startApp() {

    if (!xxRunning && !bannerShown) {
      bannerShown = true;
      Main002.start(this);
    }
  }

  protected void pauseApp() {

  }

  protected void destroyApp(boolean unconditional) {

  }

  public void exitApp() {
    notifyDestroyed();
  }

  public void buildLanguageList() {
    // retrieve language tuples from locale data
    languageData = MainCanvas.loadResourcePage("l");
    if (languageData != null) {
      // Fields come in pairs and odd loop indices read ids 2, 4, 6…, the display names, e.g. 6
      // fields give 3 names from ids 2, 4 and 6.
      int numLangs = languageData.getFieldCount();
      languageNames = new String[numLangs/2];
      for (int i = 0; i < numLangs; i++) {
        if (i % 2 == 1) {
          languageNames[i/2] = languageData.getString((short)(i + 1));
        }
      }
      // create language screen
      languageList = new List("Choose Language", Choice.IMPLICIT, languageNames, null);
    }
    selectCommand = new Command("Select", Command.OK, 1);
    languageList.setSelectCommand(selectCommand);
    exitCommand = new Command("Exit", Command.EXIT, 1);
    languageList.addCommand(exitCommand);
    languageList.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == selectCommand) {
      // set language
      language = languageData.getString((short)(languageList.getSelectedIndex()*2 + 1));
      // load language data
      MainCanvas.currentPacket = MainCanvas.loadResourcePage(language);
      MainCanvas.persistPacket(MainCanvas.currentPacket);

      // create canvas
      MainCanvas mainCanvas = new MainCanvas(this);
      display.setCurrent(mainCanvas);

    }
    else if (c == exitCommand) {
      exitApp();
    }
  }

}
