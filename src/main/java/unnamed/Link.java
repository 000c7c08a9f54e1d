/*
 * A singly linked node holding one value and the node after it.
 */
package unnamed;

public class Link
{
    Link(ObjectQueue queue)
    {
    }

    public Link()
    {
    }

    Object value;
    Link next;

}
