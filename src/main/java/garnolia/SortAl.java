/*
 * Performs the same record sort as Sort for ArrayList input and output. The key field of each
 * num-element record is selection-sorted together with the record indexes, and records are then
 * copied in ascending or reversed order.
 */
package garnolia;

import java.util.ArrayList;
import java.util.Collection;

public class SortAl
{
  // The list holds flat records of num fields each; records are ordered by field key,
  // ascending for order 0 and descending for order 1
  public static Collection sort(Collection collection, int num, int key, int order)
  {
    // Trailing elements beyond the last full record are ignored, and the cast fails for anything
    // but an ArrayList.
    int count = ((ArrayList)collection).size() / num;
    int[] indexes = new int[count];

    Object[] keys = new Object[count];
    for (int j = 0; j < count; j++)
    {
      keys[j] = ((ArrayList)collection).get(j * num + key);
      indexes[j] = j;
    }
    // Swapping indexes together with keys keeps indexes[j] pointing at the record that owns
    // keys[j].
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
    ArrayList result = new ArrayList();
    int pos = 0;

    if (order == 0)
    {
      for (int k = 0; k < count; k++)
      {
        int record = indexes[k];
        for (int field = 0; field < num; field++)
        {
          result.add(pos++, ((ArrayList)collection).get(record * num + field));
        }
      }
      return result;
    }
    // Order values other than 0 and 1 yield an empty list.
    if (order == 1)
    {
      for (int k = count - 1; k >= 0; k--)
      {
        int record = indexes[k];
        for (int field = 0; field < num; field++)
        {
          result.add(pos++, ((ArrayList)collection).get(record * num + field));
        }
      }
      return result;
    }

    return result;
  }
}
