// Stand-in for Minecraft's HolderSet: a list of registry entries, given directly or named by a tag.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        Direct(List<Holder<T>> holders) {
            this.holders = holders;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return holders.stream();
        }
    }

    class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        Named(List<Holder<T>> holders) {
            this.holders = holders;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return holders.stream();
        }
    }
}
