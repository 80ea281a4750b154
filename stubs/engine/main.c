/*
 * Stand-in for the native game engine (libmain). The real engine can't be had here, so this
 * plain library lets the app's code run: it implements TouchOverlay's natives and the main entry
 * that SDL's activity starts, keeps the phase and the FPS choice, and writes each call that it
 * receives as one line on standard error. It draws nothing.
 *
 * Phases as TouchOverlay reads them: -1 before the main entry ran, 1 (the game's menu) once
 * started, 0 (playing) after Enter in the menu, and 1 again after Escape in play.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HID_ENTER 40
#define HID_ESCAPE 41

static volatile int phase = -1;
static int show_fps;

/* The calls since the last take, for the tests (see Engine in the tests). */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char calls[1 << 16];
static size_t used;

static void say(const char *format, ...) {
  char line[512];
  va_list args;
  va_start(args, format);
  vsnprintf(line, sizeof line, format, args);
  va_end(args);
  fprintf(stderr, "engine: %s\n", line);
  fflush(stderr);
  pthread_mutex_lock(&lock);
  size_t n = strlen(line);
  if (used + n + 2 > sizeof calls) used = 0;
  memcpy(calls + used, line, n);
  used += n;
  calls[used++] = '\n';
  calls[used] = 0;
  pthread_mutex_unlock(&lock);
}

/* The engine's main entry: it takes the game folder and the render height as arguments. */
int SDL_main(int argc, char **argv) {
  char line[400] = "main";
  for (int i = 1; i < argc; i++) {
    strncat(line, " ", sizeof line - strlen(line) - 1);
    strncat(line, argv[i], sizeof line - strlen(line) - 1);
  }
  say("%s", line);
  phase = 1;
  return 0;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls,
                                                                     jobjectArray arguments) {
  int argc = 1 + (*env)->GetArrayLength(env, arguments);
  char **argv = calloc(argc + 1, sizeof *argv);
  argv[0] = strdup("main");
  for (int i = 1; i < argc; i++) {
    jstring s = (*env)->GetObjectArrayElement(env, arguments, i - 1);
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    argv[i] = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
  }
  int status = SDL_main(argc, argv);
  for (int i = 0; i < argc; i++) free(argv[i]);
  free(argv);
  return status;
}

JNIEXPORT jint JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeFps(JNIEnv *env, jclass cls) {
  return show_fps ? 60 : -1;
}

JNIEXPORT jint JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeGamePhase(JNIEnv *env, jclass cls) {
  return phase;
}

JNIEXPORT jint JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeNetState(JNIEnv *env, jclass cls) {
  return 0;
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeKey(JNIEnv *env, jclass cls,
                                                                   jint key, jboolean down) {
  say("key %d %s", key, down ? "down" : "up");
  if (!down) return;
  if (key == HID_ENTER && phase == 1) phase = 0;
  else if (key == HID_ESCAPE && phase == 0) phase = 1;
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeMenuTap(JNIEnv *env, jclass cls,
                                                                       jfloat x, jfloat y) {
  say("menu tap %.3f %.3f", x, y);
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeSetAspect(JNIEnv *env, jclass cls,
                                                                         jint mode) {
  say("aspect %d", mode);
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeShowFps(JNIEnv *env, jclass cls,
                                                                       jboolean show) {
  show_fps = show;
  say("fps %s", show ? "on" : "off");
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeSkipMovie(JNIEnv *env, jclass cls) {
  say("skip movie");
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeTouchMouse(JNIEnv *env, jclass cls,
                                                                          jint button, jint dx, jint dy) {
  /* 1 and 0 press and release the first button, 3 and 2 the second; -1 only moves. */
  say("mouse %d %d %d", button, dx, dy);
}

JNIEXPORT void JNICALL Java_com_rensanix_pop3_TouchOverlay_nativeTouchPad(JNIEnv *env, jclass cls,
                                                                        jint buttons, jint x, jint y) {
  say("pad %d %d %d", buttons, x, y);
}

/* For the tests: the lines said since the last take. */
JNIEXPORT jstring JNICALL Java_com_rensanix_pop3_Engine_take(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  jstring out = (*env)->NewStringUTF(env, used ? calls : "");
  used = 0;
  calls[0] = 0;
  pthread_mutex_unlock(&lock);
  return out;
}
