// Stand-in for the host platform's validation error level (kd.bos), written for this build.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
