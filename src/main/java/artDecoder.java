import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/*
 * 
 * artDecoder.java: Algorithm for parsing SArt archives.
 * 
 */

public class artDecoder {

	public static void main(String [] args) throws IOException{
		
		String filepath = "";
		String outputFolder = "";
		
		if ( args.length < 2){
			System.out.println("Usage: artDecoder inputSArtFile outputFolder");
			System.exit(1);
		}else{
			filepath = args[0];
			// The trailing slash lets outputFolder + i name a file inside the folder.
			outputFolder = args[1] + "/"; 
		}
			
		//open file for I/O
		RandomAccessFile artFile = new RandomAccessFile(filepath, "r");
		
		File writeToFolder = new File(outputFolder);
		//check if folder exists
		if(!writeToFolder.exists())
			writeToFolder.mkdir();

		System.out.printf("%d",artFile.length());
		
		int entryOffset = 0;

		//seek to beginning of SArt header
		artFile.seek(0);
		//skip 'magic'
		artFile.skipBytes(2);
		int fileCount = artFile.readUnsignedShort();
		// The header is little-endian but RandomAccessFile reads big-endian, so each value is
		// byte-swapped: bytes 03 00 read as 768 and swap to 3.
		fileCount = Short.toUnsignedInt(Short.reverseBytes((short) fileCount));
		System.out.printf("[---%d files---]", fileCount);
		
		int mainOffset = artFile.readInt();
		mainOffset = Integer.reverseBytes(mainOffset);
		System.out.printf("\n offset: %d", mainOffset);

		
		for(int i = 0; i < fileCount; i++){
			//entry offset table starts at byte 8, 4 bytes per entry
			artFile.seek(8 + (4 * i));
			
			//read entry offset
			entryOffset = artFile.readInt();;
			entryOffset = Integer.reverseBytes(entryOffset);
				
			System.out.printf("\n   %d entry -> %d structure offset", i, entryOffset);
			
			//seek to offset for the entry
			artFile.seek(entryOffset);
			
			//read unknown fields ( usage unknown )
			System.out.printf("\n    %d v1:  ", Integer.reverseBytes(artFile.readInt()));
			System.out.printf("\n    %d v2:  ", Integer.reverseBytes(artFile.readInt()));
			
			//determine size of file data
			int size = artFile.readInt();
			size = Integer.reverseBytes(size);
			System.out.printf("\n\t----------File size: %d bytes", size);
	
			//determine offset of file data
			int offset = artFile.readInt();
			// Data offsets are relative to mainOffset, e.g. offset 16 with mainOffset 1024 gives
			// absolute offset 1040.
			offset = Integer.reverseBytes(offset);
			System.out.printf("\n\t------------Offset to Data: %d",offset); 
			
			//calculate absolute offset of file data			
			int realOffset = offset + mainOffset;
			System.out.printf("\n\t------------Adjusted Offset ( + %d ) : %d",mainOffset, realOffset); 
			
			//seek to absolute offset of file data
			artFile.seek(realOffset);
			
			//file data must lie within the archive
			if ( size < 0 || realOffset < 0 || (long) realOffset + size > artFile.length() ){
				// The sum is taken as a long so that realOffset plus size cannot wrap past
				// Integer.MAX_VALUE before the length comparison.
				throw new IOException("Entry " + i + " data out of range: offset " + realOffset + ", size " + size);
			}
			
			//copy data to byte array
			byte [] fileData = new byte[size];
			artFile.read(fileData);
			
			// write data
			RandomAccessFile dataWrite = new RandomAccessFile(outputFolder + i, "rw");
			dataWrite.write(fileData);
			// Writing leaves the pointer at the end of the data, so it must be rewound before the
			// header bytes can be read back.
			dataWrite.seek(0);

			// An entry shorter than four bytes has no PNG or TIFF header and is treated as PDF.
			short firstTwo = size < 4 ? 0 : dataWrite.readShort();
			firstTwo = Short.reverseBytes((firstTwo));
			
			short secondTwo = size < 4 ? 0 : dataWrite.readShort();
			// release the file so it can be renamed
			dataWrite.close();
			
			//Check for common file formats to identify which extension
			//Png Header: 0x8950
			//TIFF: 42 in the second two bytes (either byte order)
			//anything else is treated as PDF
			if ( firstTwo == 20617 ){ //png header read with bytes swapped (0x5089)
				File oldFile = new File(outputFolder + i);
				Files.move(oldFile.toPath(), new File(outputFolder + i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.printf("\n\t--------File Type: PNG--------"); 
			}else if( secondTwo == 42 || Short.reverseBytes(secondTwo) == 42){
				File oldFile = new File(outputFolder + i);
				Files.move(oldFile.toPath(), new File(outputFolder + i + ".tiff").toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.printf("\n\t--------File Type: TIFF--------");  
			}else{
				File oldFile = new File(outputFolder + i);
				Files.move(oldFile.toPath(), new File(outputFolder + i + ".pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.printf("\n\t--------File Type: PDF--------");  
			}
			
		}
		artFile.close();
		
	}
}
