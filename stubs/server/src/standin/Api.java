// Part of the stand-in for the cloud servers: what every served area shares.
package standin;

import java.util.ArrayList;
import java.util.List;

public abstract class Api {
    protected final StandInServer server;
    protected final State st;
    protected final Views views;

    protected Api(StandInServer server) {
        this.server = server;
        this.st = server.state;
        this.views = new Views(server);
    }

    public abstract void register();

    /** "1,2,3" (also "1|2", "[1,2]"); "null", "" and bad entries are left out. */
    protected static List<Integer> idList(String text) {
        List<Integer> ids = new ArrayList<>();
        if (text == null) {
            return ids;
        }
        for (String part : text.replace("[", "").replace("]", "").split("[,|]")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }

    protected static Resp notFound(String what) {
        return Resp.error(40400, what + " not found");
    }

    protected static Resp forbidden() {
        return Resp.error(40300, "no permission");
    }

    protected static Resp badParam(String name) {
        return Resp.error(40000, "bad or missing parameter: " + name);
    }
}
