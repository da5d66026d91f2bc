/*
 * Stand-in for Expo's records: a class whose @Field properties the host sets from a JavaScript
 * object's keys of the same name.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
