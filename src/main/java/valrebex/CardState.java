/*
 * Holds card data in public fields that other code fills in. The constructor fills a 7 by 4 grid
 * with default slots and allocates a 15-byte keyB, while payload and keyA stay null.
 */
package valrebex;

public class CardState
{
    public int index;
    public int count;
    public byte[] payload;
    public Slot[][] slots = new Slot[7][];
    public int slotCount;
    public int mode;
    public byte[] keyB;
    public byte mirrorByte;
    public byte flagByte;
    public byte[] keyA;

    
    public CardState() {
        for (int i = 0; i < 7; ++i) {
            this.slots[i] = new Slot[4];
            for (int j = 0; j < 4; ++j) {
                this.slots[i][j] = new Slot();
            }
        }
        this.keyB = new byte[15];
    }
    
    public class Slot
    {
        public byte value;
        public boolean valid;
        
        public Slot() {
        }
    }
}
