// Stand-in for Forge's event bus (host not available here): listeners registered as lambdas or
// as @SubscribeEvent methods of a class (static) or an object (instance), called by event type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * A lambda listener: its event type is learnt from the lambda's own cast, as the generic type
     * is erased.
     */
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, e -> ((Consumer<Event>) (Consumer<?>) listener).accept(e)));
    }

    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // Annotated methods with another parameter count are skipped silently; Forge throws.
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1) continue;
            if (Modifier.isStatic(m.getModifiers()) != statics) continue;
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(m.getParameterTypes()[0], e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException r) throw r;
                    if (ex.getCause() instanceof Error err) throw err;
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }));
        }
    }

    /** Calls every listener of the event's type; true when the event was canceled. */
    public boolean post(Event event) {
        // Listeners still run after one cancels the event; Forge skips those not set to receive
        // canceled events.
        for (Listener l : List.copyOf(listeners)) {
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
                continue;
            }
            try {
                l.call.accept(event);
            } catch (ClassCastException wrongType) {
                StackTraceElement[] at = wrongType.getStackTrace();
                // The cast fails in this bus's own wrapper (lambda frames are hidden) when the
                // listener takes another event type; a failure inside the listener is rethrown.
                boolean atLambdaCast = at.length > 0 && at[0].getClassName().equals(IEventBus.class.getName());
                if (!atLambdaCast) throw wrongType;
            }
        }
        return event.isCanceled();
    }
}
