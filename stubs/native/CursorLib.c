/*
 * Stands in for the native CursorLib that com.dormevel.LiveCursorUtil loads (the original is a
 * Windows library that can't be had). On Linux the pointer position comes from XQueryPointer and
 * the cursor's name and serial from the XFixes extension.
 *
 * Build (from the project root; NativeLibraryLoader loads it from the folder that holds the jar
 * or the classes directory, i.e. target/):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/native/CursorLib.c -o target/libCursorLib.so -lX11 -lXfixes
 */
#include <jni.h>
#include <X11/Xlib.h>
#include <X11/extensions/Xfixes.h>

static Display *open_display(void) {
    static Display *display = NULL;
    if (display == NULL) display = XOpenDisplay(NULL);
    return display;
}

/* The cursor image, or NULL when there is no display or no XFixes. The caller frees it. */
static XFixesCursorImage *cursor_image(void) {
    Display *d = open_display();
    int event_base, error_base;
    if (d == NULL || !XFixesQueryExtension(d, &event_base, &error_base)) return NULL;
    return XFixesGetCursorImage(d);
}

JNIEXPORT void JNICALL Java_com_dormevel_LiveCursorUtil_retrieveCursorHandle(JNIEnv *env, jobject self) {
    XFixesCursorImage *image = cursor_image();
    jlong handle = 0;
    if (image != NULL) {
        handle = (jlong) image->cursor_serial;
        XFree(image);
    }
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cursorHandle", "J");
    if (field != NULL) (*env)->SetLongField(env, self, field, handle);
}

JNIEXPORT void JNICALL Java_com_dormevel_LiveCursorUtil_retrieveCursorName(JNIEnv *env, jobject self) {
    XFixesCursorImage *image = cursor_image();
    jstring name = NULL;
    if (image != NULL) {
        /* Unnamed cursors (set by an application as a bitmap) have an empty name. */
        name = (*env)->NewStringUTF(env, image->name != NULL ? image->name : "");
        XFree(image);
    }
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cursorName", "Ljava/lang/String;");
    if (field != NULL) (*env)->SetObjectField(env, self, field, name);
}

JNIEXPORT void JNICALL Java_com_dormevel_LiveCursorUtil_retrievePosition(JNIEnv *env, jobject self) {
    Display *d = open_display();
    if (d == NULL) return;
    Window root, child;
    int root_x = 0, root_y = 0, win_x, win_y;
    unsigned int mask;
    XQueryPointer(d, DefaultRootWindow(d), &root, &child, &root_x, &root_y, &win_x, &win_y, &mask);
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "position", "Ljava/awt/Point;");
    if (field == NULL) return;
    jobject point = (*env)->GetObjectField(env, self, field);
    if (point == NULL) return;
    jclass pointClass = (*env)->GetObjectClass(env, point);
    (*env)->SetIntField(env, point, (*env)->GetFieldID(env, pointClass, "x", "I"), root_x);
    (*env)->SetIntField(env, point, (*env)->GetFieldID(env, pointClass, "y", "I"), root_y);
}
