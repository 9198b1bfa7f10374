/*
 * Stand-in for libvalvavo, whose source is missing. ValvaVoSo.nObtainNeedValue answers a tag
 * from the run's system property "valvavo.<tag>", and null for a tag with none.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_valvavo_so_ValvaVoSo_nObtainNeedValue(JNIEnv *env, jobject self, jobject context,
		jobject digest, jint tag)
{
	char name[32];
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	snprintf(name, sizeof name, "valvavo.%d", (int) tag);
	return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
			(*env)->NewStringUTF(env, name));
}
