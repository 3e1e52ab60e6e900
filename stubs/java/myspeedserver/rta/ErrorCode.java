/*
 * Stand-in for the test engine's error code type, the type that a plug-in's getErrorCode()
 * returns. The engine is not part of this project.
 */
package myspeedserver.rta;

public class ErrorCode {
}
