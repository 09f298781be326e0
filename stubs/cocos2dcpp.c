/*
 * Stand-in for the game's native library (the cocos2d-x engine and the game's C++ code), built by gcc
 * into libcocos2dcpp.so for SpitterCell's System.loadLibrary. It holds only the native method that
 * SpitterCell declares: nativeExitGame ends the game as the engine does, by finishing the activity.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_tallanor_m_spittercell_SpitterCell_nativeExitGame(JNIEnv *env, jobject activity) {
    jclass activityClass = (*env)->GetObjectClass(env, activity);
    (*env)->CallVoidMethod(env, activity, (*env)->GetMethodID(env, activityClass, "finish", "()V"));
}
