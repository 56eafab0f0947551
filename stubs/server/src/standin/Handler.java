// Part of the stand-in for the cloud servers: one served path (or path prefix).
package standin;

public interface Handler {
    Resp handle(Req req) throws Exception;
}
