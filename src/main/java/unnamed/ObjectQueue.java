/*
 * A first-in, first-out queue built as a singly linked list of Link nodes. push adds at the tail
 * and pop takes from the head. size picks which links to set, and it is the only emptiness test.
 */
package unnamed;

public final class ObjectQueue
{
    private Link head = null;
    private Link tail = null;
    private int size = 0;
    
    //判断存储区列表是否为空（由于只要取出数据后就删除连接，所以以此作为判断的依据）
    public final boolean isEmpty()
    {
        if (this.size == 0) return true;
        else return false;
    }
    
    //清空存储数据列表
    public final void clear()
    {
        this.head = null;
        this.tail = null;
        this.size = 0;
        System.gc();
    }
    
    //存入列表数据
    public final void push(Object data)
    {
        // The node is given this queue; its value and next are set here.
        Link temp = new Link(this);
        
        temp.value = data;
        temp.next = null;
        
        // With one item stored, only head points at it. The second push sets tail and links head
        // to it; later pushes link from the old tail.
        if (this.size == 0) //1、存储区为空，给链表的头赋值
        {
            head = temp;
        }
        else if (this.size == 1) //2、存储区有一个数据，给链表的尾巴赋值
        {
            tail = temp;
            head.next = tail;       //重新链接
        }
        else //3、存储区多个数据，给链表尾部赋值
        {
            Link temp2 = null;
            temp2 = tail; //记住原链接
            
            tail = temp;
            temp2.next = tail;        //重新链接
        }
        
        size++;
    }
    
    //取出数据
    public final Object pop()
    {
        if (this.size == 0) //1、存储区为空
        {
            // pop on an empty queue returns null, the same result as popping a stored null.
            return null;
        }
        else
        {
            Object temp1 = null;
            
            temp1 = head.value;
            // Moves head to the next node. tail is left in place even when the queue becomes
            // empty.
            head = head.next;       //重新链接
            
            size--;
            
            return temp1;
        }
    }
}
