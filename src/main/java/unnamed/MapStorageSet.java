/*
 * Passes every query and change through to the shared MapStorage, so several views and the map
 * always agree. The view kind picks entries or keys, and the matching MapIterator kind. The map's
 * read-only flag is checked before changes, so a read-only map makes every mutating call on either
 * view throw.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.markers.KMutableSet;

/**
 * A set view over a MapStorage. Kind 0 holds Map.Entry elements; any other kind holds the keys.
 * Both kinds read and write the shared map.
 */
public final class MapStorageSet extends AbstractSet implements Set, KMutableSet {
   public final int kind;
   public final MapStorage map;

   public MapStorageSet(MapStorage map, int kind) {
      super();
      this.kind = kind;
      this.map = map;
   }

   @Override
   public final boolean add(Object element) {
      // Elements can never be added through this view, for either kind.
      switch(this.kind) {
      case 0:
         throw new UnsupportedOperationException();
      default:
         throw new UnsupportedOperationException();
      }
   }

   @Override
   public final boolean addAll(Collection elements) {
      // Throws even when the collection is empty.
      int kind = this.kind;
      switch(kind) {
      case 0:
         throw new UnsupportedOperationException();
      default:
         throw new UnsupportedOperationException();
      }
   }

   @Override
   public final void clear() {
      switch(this.kind) {
      case 0:
         // The map's clear also checks mutability, so clearing through the view fails on a
         // read-only map.
         this.map.clear();
         return;
      default:
         this.map.clear();
      }
   }

   @Override
   public final boolean contains(Object element) {
      int kind = this.kind;
      MapStorage map = this.map;
      switch(kind) {
      case 0:
         boolean found;
         // An entry is contained only if its key is present and the stored value equals its value.
         // Anything that is not a Map.Entry is never contained.
         if(element instanceof Map.Entry) {
            found = false;
            Map.Entry entry = (Map.Entry)element;
            int index = map.findKey(entry.getKey());
            if(index >= 0) {
               Object[] values = map.valuesArray;
               if(Objects.equals(values[index], entry.getValue())) {
                  found = true;
               }
            }
         } else {
            found = false;
         }

         return found;
      default:
         // Keys are compared with Objects.equals, so null is contained if it was put as a key.
         return map.containsKey(element);
      }
   }

   @Override
   public boolean containsAll(Collection elements) {
      switch(this.kind) {
      case 0:
         // Entries are checked by key lookup and value equality, so no iterator is built.
         return this.map.containsAllEntries(elements);
      default:
         // AbstractCollection.containsAll calls contains for each element, so each key is one
         // linear scan.
         return super.containsAll(elements);
      }
   }

   @Override
   public final boolean isEmpty() {
      switch(this.kind) {
      case 0:
         // AbstractMap.isEmpty relies on size, which returns entryCount.
         return this.map.isEmpty();
      default:
         return this.map.isEmpty();
      }
   }

   @Override
   public final Iterator iterator() {
      int kind = this.kind;
      MapStorage map = this.map;
      switch(kind) {
      case 0:
         // The MapIterator kinds match the set kinds, so entry views hand out entries and key
         // views hand out keys.
         return new MapIterator(map, 0);
      default:
         return new MapIterator(map, 1);
      }
   }

   @Override
   public final boolean remove(Object element) {
      int kind = this.kind;
      boolean removed = true;
      MapStorage map = this.map;
      switch(kind) {
      case 0:
         // An entry is removed only when its value matches as well. A matching key alone is not
         // enough.
         if(element instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry)element;
            // The mutability check runs before the lookup, so it applies even when nothing
            // matches.
            map.checkIsMutable();
            int index = map.findKey(entry.getKey());
            if(index >= 0) {
               Object[] values = map.valuesArray;
               if(Objects.equals(values[index], entry.getValue())) {
                  map.removeEntryAt(index);
                  return removed;
               }
            }
         }

         // Anything that is not a Map.Entry returns false before the mutability check, so it does
         // not throw on a read-only map.
         return false;
      default:
         map.checkIsMutable();
         // Removing a key removes its value along with it.
         int index = map.findKey(element);
         if(index < 0) {
            removed = false;
         } else {
            map.removeEntryAt(index);
         }

         return removed;
      }
   }

   @Override
   public final boolean removeAll(Collection elements) {
      int kind = this.kind;
      MapStorage map = this.map;
      switch(kind) {
      case 0:
         map.checkIsMutable();
         // Mutability is checked first, even for an empty collection. The removal itself goes
         // through this set's iterator.
         return super.removeAll(elements);
      default:
         map.checkIsMutable();
         // The key view follows the same rules as the entry view.
         return super.removeAll(elements);
      }
   }

   @Override
   public final boolean retainAll(Collection elements) {
      int kind = this.kind;
      MapStorage map = this.map;
      switch(kind) {
      case 0:
         map.checkIsMutable();
         // AbstractCollection.retainAll walks this set's iterator and removes non-members through
         // MapIterator.remove.
         return super.retainAll(elements);
      default:
         map.checkIsMutable();
         return super.retainAll(elements);
      }
   }

   @Override
   public final int size() {
      int size;
      switch(this.kind) {
      case 0:
         // Both kinds report entryCount, because there is one entry per key.
         size = this.map.entryCount;
         break;
      default:
         size = this.map.entryCount;
      }

      return size;
   }
}
