// Stand-in for Minecraft's registry holder (host not available here): a registered value with
// its key and tags.
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags;

        /**
         * Tags are fixed at construction here; Minecraft binds them later.
         */
        public Reference(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = tags;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        /** is(tag) */
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        /** tags */
        public Stream<TagKey<T>> m_203616_() {
            return tags.stream();
        }
    }
}
