/*
 * Stand-in for the audio output device behind MyApp's sound natives (InitSound, LoadSounds,
 * PlaySound, IsNotPlaying). No audio is produced: it only remembers whether the output was
 * set up and the sounds loaded, and which id was last started and when, so that IsNotPlaying
 * answers as if each sound lasted a fixed time.
 */
#include <jni.h>
#include <time.h>

#define PLAY_MS 300

static int ready, loaded, lastId = -1;
static long lastStart;

static long nowMs(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_InitSound(JNIEnv *env, jclass cls, jint rate, jint frames)
{
	ready = rate > 0 && frames > 0;
}

JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_LoadSounds(JNIEnv *env, jclass cls, jobject assets)
{
	loaded = assets != NULL;
}

/* pos: where in the sound to start; the stand-in only notes the id and the time */
JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_PlaySound(JNIEnv *env, jclass cls, jint id, jint pos)
{
	if (!ready || !loaded) return;
	lastId = id;
	lastStart = nowMs();
}

JNIEXPORT jboolean JNICALL Java_brabelio_runsfast_MyApp_IsNotPlaying(JNIEnv *env, jclass cls, jint id)
{
	return id != lastId || nowMs() - lastStart >= PLAY_MS;
}
