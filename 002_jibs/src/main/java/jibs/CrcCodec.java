/*
 * Encodes byte arrays into a 20-byte header plus a payload scrambled with a key stream, and
 * decodes them back, with optional uppercase hex text on the wire. The constructor builds the
 * shared lookup table first, and every stream step and checksum uses it. encode picks a random
 * key, scrambles the data, checksums the scrambled bytes and writes the header. decode reads the
 * id at offset 0, then decrypt checks the header bounds and checksum before replaying the same key
 * stream.
 */
package jibs;

/**
 * Simple encode and decode Crc class.
 */
public class CrcCodec
{

  int polynomial = 0xa01034dd;
  /**
   * Lookup table filled once by buildCrcTable and read by both the key stream and crc32.
   */
  int crcTable[] = new int[256];
  /**
   * Header holds five big-endian ints: id, payload offset, payload length, key, checksum.
   */
  int headerSize = 0x14;

  public CrcCodec()
  {
    // A failure here is only printed, so the object can exist with a partly filled table.
    try
    {
      buildCrcTable();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void buildCrcTable()
  {
    // bitCrcs[k] is the polynomial after k shift-and-feedback steps, one value per input bit.
    int bitCrcs[] = new int[8];
    int crc = polynomial;
    for(int crc_bit = 0; crc_bit < 8; crc_bit++)
    {
      bitCrcs[crc_bit] = crc;
      if((crc & 0x00000001) != 0)
        crc = (crc >> 1) ^ polynomial;
      else
        crc >>= 1;
    }
      
      for(int i = 0; i < 255; i++)
      {
        crc = 0;
        // The mask walks from the high bit down, so bit 0x80 of i selects bitCrcs[0]; for i = 0x81
        // the entry is bitCrcs[0] ^ bitCrcs[7].
        int mask = 0x00000080;
        for(int bit = 0; bit < 8; bit++)
        {
          if((i & mask) != 0)
            crc ^= bitCrcs[bit];
          mask >>= 1;
        }
          
        crcTable[i] = crc;
      }
    }
      
  private final void writeInt(byte bytes[], int pos, int val)
  {
    bytes[pos] = (byte)((val >> 24) & 0xff);
    bytes[pos + 1] = (byte)((val >> 16) & 0xff);
    bytes[pos + 2] = (byte)((val >> 8) & 0xff);
    bytes[pos + 3] = (byte)(val & 0xff);
  }

    
  private final int readInt(byte bytes[], int pos)
  {
    // Masking with 0xff stops sign extension; bytes 00 00 00 14 give 20.
    return ((0xff & bytes[pos]) << 24) + ((0xff & bytes[pos + 1]) << 16) + ((0xff & bytes[pos + 2]) << 8) + (0xff & bytes[pos + 3]);
  }

    
  public final byte[] encode(byte bytes[], int encodeId, boolean hexFormat) throws Exception
  {
    byte realBytes[] = null;
      
    // Only id 0 produces output; any other id leaves the result null.
    switch(encodeId)
    {
    case 0:
        realBytes = encryptWithHeader(bytes);
        break;
    }
      
    if(hexFormat)
      realBytes = toHex(realBytes);
      
    return realBytes;
  }

    
  private final byte[] toHex(byte bytes[])
  {
    String stringValue = "";
    String instanString = "";
      
    for(int currentIndex = 0; currentIndex < bytes.length; currentIndex++)
    {
      // Prefixing "00" and keeping the last two characters pads to two digits: 0x0A gives "A",
      // then "00A", then "0A".
      instanString = ("00" + Integer.toHexString(bytes[currentIndex] & 0xff)).toUpperCase();
      stringValue += instanString.substring(instanString.length() - 2, instanString.length());
    }
      
      return stringValue.getBytes();
  }

    
  private final byte[] fromHex(byte bytes[])
  {
    int currentBytePlace = 0;
      
      currentBytePlace = 0;
      byte realBytes[] = new byte[bytes.length / 2];
      for(int currentIndex = 0; currentIndex < realBytes.length; currentIndex++)
      {
        // Subtracting 48 maps '0'-'9' to 0-9, and the extra 7 maps uppercase 'A'-'F' to 10-15;
        // "3F" gives 3*16 + 15 = 63.
        int actualValue1 = (0xff & bytes[currentBytePlace]) - 48;
        int actualValue2 = (0xff & bytes[currentBytePlace + 1]) - 48;
        if(actualValue1 > 9)
          actualValue1 -= 7;
        if(actualValue2 > 9)
          actualValue2 -= 7;
        realBytes[currentIndex] = (byte)(0xff & (actualValue2 + actualValue1 * 16));
        currentBytePlace += 2;
      }
      
      return realBytes;
  }

    
  private final byte[] encryptWithHeader(byte bytes[]) throws Exception
  {
    int bytesLength = bytes.length;
    byte returnedBytes[] = new byte[bytesLength + headerSize];
      
    int errorCount;
    // Retries up to 10000 times and rethrows the last exception; setting errorCount to 0 ends the
    // loop after one success.
    for(errorCount = 10000; errorCount > 0;)
    {
      try
      {
        int randomKeyValue = (int)(Integer.MAX_VALUE * Math.random());
        int currentKeyValue = randomKeyValue;
        for(int loopCount = 0; loopCount < bytesLength; loopCount++)
        {
          currentKeyValue = (currentKeyValue >> 8) ^ crcTable[currentKeyValue & 0xff];
          // & binds tighter than ^, so each data byte is XORed with all four bytes of the advanced
          // key in turn.
          int actualValue1 = bytes[loopCount] ^ currentKeyValue & 0xff;
          int actualValue2 = actualValue1 ^ (currentKeyValue >> 8 & 0xff);
          int actualValue3 = actualValue2 ^ (currentKeyValue >> 16 & 0xff);
          returnedBytes[loopCount + headerSize] = (byte)(actualValue3 ^ (currentKeyValue >> 24 & 0xff));
        }
          
        // The checksum covers the scrambled payload, not the plain input.
        int crc32 = crc32(returnedBytes, headerSize, bytesLength);
        writeInt(returnedBytes, 0x0, 0);
        writeInt(returnedBytes, 0x4, headerSize);
        writeInt(returnedBytes, 0x8, bytesLength);
        writeInt(returnedBytes, 0xc, randomKeyValue);
        writeInt(returnedBytes, 0x10, crc32);
        errorCount = 0;
      }
      catch(Exception exc)
      {
        if(--errorCount <= 0)
          throw exc;
      }
      }
      return returnedBytes;
  }

    
  public final byte[] decode(byte bytes[], boolean hexFormat) throws Exception
  {
    if(hexFormat)
      bytes = fromHex(bytes);
      
    switch(readInt(bytes, 0))
    {
    case 0:
        return decrypt(bytes);

    default:
        return null;
    }
  }

    
  public final byte[] decrypt(byte bytes[]) throws Exception
  {
    int headerIdValue = readInt(bytes, 0);
    int offsetValue = readInt(bytes, 4);
    int lengthValue = readInt(bytes, 8);
    int inputKeyValue = readInt(bytes, 12);
    int providedCrcValue = readInt(bytes, 16);
    // Comparing offset with length minus payload avoids the int overflow that offset + length
    // could cause.
    if(offsetValue < 0 || lengthValue < 0 || offsetValue > bytes.length - lengthValue)
      throw new Exception("Incorrect header");
    int calculatedCrcValue = crc32(bytes, offsetValue, lengthValue);
    byte actualBytes[] = new byte[lengthValue];
    
    // The checksum is verified before any byte is unscrambled, so altered data fails here.
    if(calculatedCrcValue != providedCrcValue)
      throw new Exception("Incorrect CRC");
    
    int currentKeyValue = inputKeyValue;
    for(int loopCount = 0; loopCount < lengthValue; loopCount++)
    {
      // Replays the same key steps as encryptWithHeader; XOR undoes itself, so the original bytes
      // come back.
      currentKeyValue = (currentKeyValue >> 8) ^ crcTable[currentKeyValue & 0xff];
      int actualValue1 = bytes[loopCount + offsetValue] ^ currentKeyValue & 0xff;
      int actualValue2 = actualValue1 ^ (currentKeyValue >> 8 & 0xff);
      actualValue2 ^= (currentKeyValue >> 16 & 0xff);
      actualBytes[loopCount] = (byte)(actualValue2 ^ (currentKeyValue >> 24 & 0xff));
    }
      
      return actualBytes;
  }

    
  private final int crc32(byte bytes[], int bytesOffset, int bytesLength)
  {
    // Starts from all ones and returns the register without a final inversion, so encode and
    // decode must both use this method.
    int currentValue = -1;
      
    for(int currentIndex = 0; currentIndex < bytesLength; currentIndex++)
      currentValue = (currentValue >> 8) ^ crcTable[(currentValue ^ bytes[currentIndex + bytesOffset]) & 0xff];
      
      return currentValue;
  }
  
}
