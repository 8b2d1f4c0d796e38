// Stand-in for the host platform: error codes of platform exceptions.
package kd.bos.exception;

public enum BosErrorCode {
    systemError
}
