package com.zenvotro.sharedlet.framework;

/**
 * Starts the desktop client: <code>Main &lt;config file&gt;</code>. The framework shuts down when
 * the program ends, as it does when the main window is closed.
 */
public class Main {
  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("Usage: Main <config file>");
      System.exit(1);
    }
    final SharedletFramework framework = new SharedletFramework();
    // The hook is added before init, so shutdown runs on any exit from the JVM, including an exit
    // during init.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        framework.shutdown();
      }
    });
    framework.init(new DefaultFileConfiguration(args[0]));
  }
}
