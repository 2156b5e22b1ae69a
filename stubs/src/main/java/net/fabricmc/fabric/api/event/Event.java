// Stand-in for Fabric API, written from Forever Bank's calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.world.InteractionResult;

/**
 * Listeners in registration order. The invoker calls each in turn; a boolean callback stops at
 * the first false, an InteractionResult callback at the first result other than PASS.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<T> type) {
        // Fabric API builds each event's invoker through EventFactory; here one proxy applies the
        // stop rules above to every listener type.
        invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
            for (T l : listeners) {
                Object r;
                try { r = m.invoke(l, args); } catch (InvocationTargetException e) { throw e.getCause(); }
                if (Boolean.FALSE.equals(r) || r instanceof InteractionResult ir && ir != InteractionResult.PASS) return r;
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == InteractionResult.class ? InteractionResult.PASS : null;
        });
    }

    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker; }
}
