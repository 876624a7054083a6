// Stand-in for the GL host (not a renderer): a GL10 that draws nothing and answers each call
// plainly, so the game's renderer can run where no GL context exists.
package glhost;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class StandInGL {
    /** A GL10 whose glGenTextures hands out new ids, glGetString a version string, the rest zeros. */
    public static GL10 create() {
        // Starts at 1: GL reserves texture name 0.
        final int[] nextId = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGenTextures":
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        ids[(Integer) args[2] + i] = nextId[0]++;
                    }
                    return null;
                case "glGetString":
                    return "OpenGL ES-CM 1.1 stand-in";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "StandInGL";
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            if (type.isPrimitive() && type != void.class) {
                return type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : (Object) 0;
            }
            return null;
        });
    }
}
