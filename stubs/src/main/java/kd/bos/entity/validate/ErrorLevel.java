// Stands in for the platform's validation message level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
