/*
 * Plain constants with no fields or behaviour, declared in order from PENDING to ERROR.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The state of a playlist file or expansion task.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    DONE,
    CANCELLED,
    ERROR
}
