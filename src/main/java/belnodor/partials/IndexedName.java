/*
 * Pairs an index with a name, with equals and hashCode both built from the two fields so the pair
 * works as a hash key.
 */
package belnodor.partials;

public final class IndexedName
{
    private int index;
    private String name;
    
    public IndexedName(int index, String name)
    {
      this.index = index;
      this.name = name;
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    public final String getName()
    {
      return this.name;
    }
    
    @Override
    public final boolean equals(Object other)
    {
      // Any non-IndexedName, including null, prints a line to standard output before returning
      // false.
      if ((other == null) || (!(other instanceof IndexedName)))
      {
        System.out.println("return false");
        return false;
      }
      IndexedName that = (IndexedName)other;
      return (this.index == that.index) && (this.name == null ? that.name == null : this.name.equals(that.name));
    }
    
    @Override
    public final int hashCode()
    {
      if (this.name == null) {
        return 0;
      }
      // Example: name "foo" with index 12 hashes the string "foo12", and a null name gives 0.
      return (this.name + Integer.toString(this.index)).hashCode();
    }
}
