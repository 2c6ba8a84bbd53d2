/*
 * Reorders flat sequences in which every num consecutive elements form one record, ranking records
 * by one key field and copying each record whole into a new Vector. sortHashMap first lays out a
 * map of lists in that flat form, then passes it to sort with field 1 as the key and ascending
 * order.
 */
package garnolia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Sort
{
  // The collection holds flat records of num fields each; records are ordered by field key,
  // ascending for order 0 and descending for order 1
  public static Collection sort(Collection collection, int num, int key, int order)
  {
    // Integer division drops any trailing elements that do not fill a whole record; for example, 7
    // elements with num 3 give 2 records. The cast fails for anything but a Vector.
    int count = ((Vector)collection).size() / num;
    int[] indexes = new int[count];

    Object[] keys = new Object[count];
    for (int j = 0; j < count; j++)
    {
      keys[j] = ((Vector)collection).elementAt(j * num + key);
      indexes[j] = j;
    }
    // Selection sort over the keys that swaps indexes alongside keys, so indexes[j] always names
    // the record whose key sits at keys[j]. Records with equal keys may change their relative
    // order, and all keys must be mutually Comparable.
    for (int j = 0; j < count; j++)
    {
      Object smallest = keys[j];
      for (int k = j + 1; k < count; k++)
      {
        if (((Comparable)keys[k]).compareTo(smallest) < 0)
        {
          Object tmp = smallest;
          smallest = keys[k];
          keys[k] = tmp;
          int tmpIndex = indexes[j];
          indexes[j] = indexes[k];
          indexes[k] = tmpIndex;
        }
      }
      keys[j] = smallest;
    }
    Vector result = new Vector();
    int pos = 0;
    if (order == 0)
    {
      for (int k = 0; k < count; k++)
      {
        int record = indexes[k];
        for (int field = 0; field < num; field++)
        {
          result.add(pos++, ((Vector)collection).elementAt(record * num + field));
        }
      }
      return result;
    }
    // Descending output walks the ascending index list backwards; any order other than 0 or 1
    // falls through and returns an empty vector.
    if (order == 1)
    {
      for (int k = count - 1; k >= 0; k--)
      {
        int record = indexes[k];
        for (int field = 0; field < num; field++)
        {
          result.add(pos++, ((Vector)collection).elementAt(record * num + field));
        }
      }
      return result;
    }

    return result;
  }

  // Flattens each key followed by its list values into one vector, then sorts records of the given size by field 1
  public static Collection sortHashMap(HashMap map, int size, int sequence)
  {
    Vector vector = new Vector();
    Collection sorted = null;
    try {
      int count = map.size();

      // Keys are recovered from the key set's text, so only String keys without brackets or ", "
      // map back to their entries.
      String keyText = map.keySet().toString();
      String[] keys = keyText.replaceAll("\\[|\\]", "").trim().split(", ", -2);

      int j = 0;
      for (int k = 0; k < count; k++) {
        Iterator it = ((ArrayList)map.get(keys[k])).iterator();
        vector.add(j++, keys[k]);
        while (it.hasNext()) {
          vector.add(j++, it.next());
        }
      }
      // Each record is a key followed by its list, so size must be one more than every list's
      // length; for example, "a" mapped to [3, x] with size 3 sorts on 3. Any failure is printed
      // and null is returned.
      sorted = sort(vector, size, 1, 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return sorted;
  }
}
