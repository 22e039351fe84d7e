package dev.galvotra.auctionhouse.libs.kyori.adventure.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * A class that can have listeners registered to it.
 */
public abstract class Listenable<L> {
  /**
   * CopyOnWriteArrayList lets a listener add or remove listeners while forEachListener is running.
   * The loop walks a snapshot, so such changes take effect on the next call.
   */
  private final List<L> listeners = new CopyOnWriteArrayList<>();

  /**
   * Calls the specified {@code consumer} for each of the listeners.
   *
   * @param consumer the consumer
   */
  protected final void forEachListener(final @NotNull Consumer<L> consumer) {
    for(final L listener : this.listeners) {
      consumer.accept(listener);
    }
  }

  /**
   * Adds the specified {@code listener}.
   *
   * @param listener the listener
   */
  protected final void addListener0(final @NotNull L listener) {
    // Duplicates are kept, so a listener added twice is called twice per event.
    this.listeners.add(listener);
  }

  /**
   * Removes the specified {@code listener}.
   *
   * @param listener the listener
   */
  protected final void removeListener0(final @NotNull L listener) {
    // Only the first matching entry is removed. A listener that was added twice stays registered
    // once.
    this.listeners.remove(listener);
  }
}
