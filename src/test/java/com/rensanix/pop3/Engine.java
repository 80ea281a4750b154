package com.rensanix.pop3;

/** The engine stand-in's record of the calls that it received (stubs/engine/main.c). */
final class Engine {
  static {
    System.loadLibrary("main");
  }

  private Engine() {}

  /** The calls since the last take, one a line, such as "key 40 down". */
  static native String take();
}
