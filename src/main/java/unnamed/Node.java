/*
 * Decodes one nine-byte record of a byte array into public fields, and toString gives a readable
 * dump of them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Node
{
	public int offset;
	public boolean flagged;
	public int tier;
	public int parentPosition;
	public int position;
	public short implicit;
	public short weighing;
	
	public final String toString()
	{
		String data = "";
		data += "------Node information---------\n";
		data += "Implicity: " + implicit + "\n";
		data += "Position: " + position + "\n";
		data += "parentPosition: " + parentPosition + "\n";
		data += "tier: " + tier + "\n";
		data += "weighing: " + weighing + "\n";
		data += "------end Node information---------\n";
		return data;
	}
	
	public Node(byte[] s, int position) throws StorageException
	{
		// A start past the array fails here; a start too close to its end fails on a short read,
		// which is also reported as StorageException.
		if (position >= s.length)
		{
			throw new StorageException("cannot make node out of array: " + position);
		}
		
		// nodes have five elements
		this.position = position;
		
		// a node takes nine bytes
		ByteArrayInputStream bais = new ByteArrayInputStream(s, position, 9);
		DataInputStream dis = new DataInputStream(bais);
		
		try
		{
			byte data = dis.readByte();
			
			// Bit 0 is the flag and the remaining bits are the tier: 0x07 gives flagged with tier
			// 3.
			this.flagged = (data & 0x01) > 0;
			
			this.tier = (data >> 1);
			
			short weight = dis.readShort();
			
			// The low two bits of the weight pick the weighing, 1 giving 75, 2 giving 100, 3
			// giving -1 and 0 giving 75; the bits above them become implicit, so 0x0009 gives 75
			// and 2.
			if ((weight & 0x03) == 0x01)
			{
				this.weighing = 75;
			}
			else if ((weight & 0x03) == 0x02)
			{
				this.weighing = 100;
			}
			else if ((weight & 0x03) > 0)
			{
				this.weighing = -1;
			}
			else
			{
				this.weighing = 75;
			}
			
			this.implicit = (short) (weight >> 2);
			
			// stored shorts are shifted into the unsigned range
			this.position = (int) dis.readShort() + Short.MAX_VALUE + 1;
			this.parentPosition = (int) dis.readShort() + Short.MAX_VALUE + 1;
			this.offset = (int) dis.readShort() + Short.MAX_VALUE + 1;
			
			dis.close();
			bais.close();
		}
		catch (IOException e)
		{
			throw new StorageException("cannot make node out of array: " + position);
		}
	}
}
