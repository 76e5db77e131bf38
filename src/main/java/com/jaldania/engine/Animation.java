package com.jaldania.engine;

import com.jaldania.pvz.Platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 스프라이트 시트 기반 애니메이션 스프라이트.
 * .spx 바이너리에서 셀/프레임 데이터를 로드한다.
 */
public final class Animation {

	/**
	 * Combines an entry's own transform (row) with the group transform (column). Values are the
	 * MIDP drawRegion transform codes 0 to 7. Row 0 and column 0 are identity. Codes with bit 4
	 * set swap width and height.
	 */
	private static int[][] transformTable = { 
		{0,1,2,3,4,5,6,7}, 
		{1,0,3,2,5,4,7,6},
		{2,3,0,1,6,7,4,5},
		{3,2,1,0,7,6,5,4},
		{4,6,5,7,0,2,1,3}, 
		{5,7,4,6,1,3,0,2}, 
		{6,4,7,5,2,0,3,1}, 
		{7,5,6,4,3,1,2,0} 
		};

	/**
	 * Indexed by transform code. Only columns 1 and 2 are read, by rotateLeft and rotateRight.
	 */
	private static int[][] flipTable = { 
		{6,5,2,1}, 
		{7,4,3,0}, 
		{4,7,0,3}, 
		{5,6,1,2}, 
		{1,2,5,6}, 
		{0,3,4,7}, 
		{3,0,7,4}, 
		{2,1,6,5} 
		};

	/* ---- SPX 데이터 ---- */
	private String sheetName; // spx 데이터 경로 (중복 로드 방지용)
	private String sourcePath; // 원본 이미지 파일 경로
	private short[][] frameData; // 프레임별 (크기, 요소수, 타입, 그룹, 셀 색인[])
	private int frameCount; // 총 프레임 수
	private short[][] cellData; // 셀별 (크기, 엔트리 수, 정점 수, 법선 수, 데이터...)
	private int cellCount; // 총 셀 수
	private short[][] regionRects; // 영역 배열의 [x, y, w, h] (소스 이미지 기준 픽셀 단위)
	private int regionCount; // 영역 총 수

	/* ---- private data ---- */
	private int frameIndex; // 셀 시퀀스 프레임들의 색인
	private int elementIndex; // 프레임 내의 셀 엘레멘트 색인
	private Image image;
	private Image[] images; // 멀티 이미지 모드의 소스 이미지들
	private int[] imageIndices; // 멀티 이미지 모드의 이미지 색인
	private boolean multiImage; // 멀티 이미지 모드 (true = 영역별 다른 이미지)
	private String basePath; // 베이스 경로 (멀티모드: 이미지 경로 구성용)
	private String extension; // 확장자 (멀티모드: 이미지 경로 구성용)
	private int frameDelay; // 요소별 시간이 없는 프레임의 프레임 딜레이

	private boolean looping = true; // 시퀀스 반복 여부 (false면 마지막 프레임에서 정지)
	private boolean finished; // 마지막 프레임에 도달했는지 (looping=false일 때 사용)
	private int anchorX; // 고정 앵커 위치 (render용)
	private int anchorY;

	private boolean loaded; // 데이터 로드 완료 여부

	private long elapsedTime; // 현재 요소의 누적 시간 (ms)

	private static Vector instances = new Vector(); // 데이터 공유를 위한 스프라이트 목록

	/**
	 * Paint transform code 0 to 7. draw uses it in place of the frame group only when
	 * useFrameTransform is true.
	 */
	private int transform;

	/**
	 * 스프라이트 객체를 구축한다.
	 *
	 * @param sheetName  spx 데이터 경로 (중복 로드 방지용 키)
	 * @param sourcePath 원본 이미지 파일 경로
	 */
	public Animation(String sheetName, String sourcePath) {
		this.sheetName = sheetName;
		this.sourcePath = sourcePath;

		boolean spriteLoaded = false;
		boolean imageLoaded = false;
		// Keys are compared with ==, so sharing happens only when the same String instances are
		// passed. A matching sprite lends its arrays by reference, so every sharer sees the same
		// data. The loop stops once both data and image have been found.
		for (int i = 0; i < Animation.instances.size() && !(spriteLoaded && imageLoaded); i++) {
			Animation sprite = (Animation) Animation.instances.elementAt(i);
			if (!spriteLoaded && sprite.sheetName == sheetName) {
				spriteLoaded = true;
				frameData = sprite.frameData;
				frameCount = sprite.frameCount;
				cellData = sprite.cellData;
				cellCount = sprite.cellCount;
				regionRects = sprite.regionRects;
				regionCount = sprite.regionCount;
				images = sprite.images;
				imageIndices = sprite.imageIndices;
				multiImage = sprite.multiImage;
				basePath = sprite.basePath;
				extension = sprite.extension;
				frameDelay = sprite.frameDelay;
			}
			if (!imageLoaded && sprite.sourcePath == sourcePath) {
				imageLoaded = true;
				if (multiImage) {
					basePath = sprite.basePath;
					extension = sprite.extension;
					images = sprite.images;
					imageIndices = sprite.imageIndices;
				} else {
					image = sprite.image;
				}
			}
		}
		// A sprite that reused both data and image is not registered, since an earlier instance
		// already holds both.
		if (!imageLoaded || !spriteLoaded) {
			Animation.instances.addElement(this);
		}
		Image loadedImage;
		// load runs first because it sets multiImage, which decides below how the image is
		// obtained.
		if (!spriteLoaded) {
			load(sheetName, image);
		}
		if (!imageLoaded) {
			if (multiImage) {
				// Splits at the last dot: "img/a.png" gives basePath "img/a" and extension ".png".
				// With no dot, the whole path is the base and the extension is empty.
				for (int i = sourcePath.length() - 1; i >= 0; i--) {
					if (sourcePath.charAt(i) == '.') {
						extension = sourcePath.substring(i);
						basePath = sourcePath.substring(0, i);
						break;
					}
				}
				if (extension == null) {
					basePath = sourcePath;
					extension = "";
				}
				// One slot per region, allocated empty. Each region uses its own image, so no
				// region rectangles exist in this mode.
				images = new Image[regionCount];
				imageIndices = new int[regionCount];
			} else {
				loadedImage = null;
				try {
					loadedImage = Image.createImage(sourcePath);
				} catch (IOException e) {
					System.out.println("can't load spx image\n");
				}
				load(sheetName, loadedImage);
			}
		}
	}

	/**
	 * spx 데이터를 로드한다
	 */
	private void load(String sheetName, Image image) {
		if (Platform.checkKey0())
			return;
		try {
			InputStream resourceStream = Platform.openResource(sheetName.getClass(), sheetName);
			DataInputStream stream = new DataInputStream(resourceStream);

			// The header is a magic int, version byte 34, then a format byte. Bit 0 of the format
			// byte must be set and bit 1 selects multi-image mode. Any mismatch or read failure is
			// caught below, leaving loaded false, so draw draws nothing.
			if (stream.readInt() != 1397772888) {
				throw new Exception("invalid SpriteX format\n");
			}
			if (stream.readByte() != 34) {
				throw new Exception("version no matching\n");
			}
			int format = stream.readByte(); // 형식 플래그
			if ((format & 1) != 1) {
				throw new Exception("byte sequence error\n");
			}
			if ((format & 2) != 0) {
				multiImage = true;
			}

			regionCount = stream.readInt();
			// Region rectangles are stored only in single-image mode; multi-image regions take
			// their size from their own image.
			if (!multiImage) {
				regionRects = new short[regionCount][4];
				for (int i = 0; i < regionCount; i++) {
					regionRects[i][0] = stream.readShort();
					regionRects[i][1] = stream.readShort();
					regionRects[i][2] = stream.readShort();
					regionRects[i][3] = stream.readShort();
				}
			}

			cellCount = stream.readInt(); // cellTotal
			cellData = new short[cellCount][];
			for (int i = 0; i < cellCount; i++) {
				int entryCount = stream.readInt(); // entries
				int vertexCount = stream.readInt(); // vertexes
				int normalCount = stream.readInt(); // normals
				// Cell layout in shorts: 4 counts, 4 header values, 4 per entry (region, dx, dy,
				// transform), 4 per vertex and 2 per normal. Two entries, one vertex and three
				// normals give 8 + 8 + 4 + 6 = 26. Counts are narrowed to short.
				int size = 8
						+ (entryCount << 2)
						+ (vertexCount << 2)
						+ (normalCount << 1); // short 개수
				cellData[i] = new short[size];
				cellData[i][0] = (short) size;
				cellData[i][1] = (short) entryCount;
				cellData[i][2] = (short) vertexCount;
				cellData[i][3] = (short) normalCount;
				cellData[i][4] = stream.readShort();
				cellData[i][5] = stream.readShort();
				cellData[i][6] = stream.readShort();
				cellData[i][7] = stream.readShort();
				int offset = 8;
				for (int j = 0; j < entryCount; j++) {
					cellData[i][offset] = stream.readShort(); // index, dx, dy, flags
					cellData[i][offset + 1] = stream.readShort();
					cellData[i][offset + 2] = stream.readShort();
					cellData[i][offset + 3] = stream.readShort();
					offset += 4;
				}
				for (int j = 0; j < vertexCount; j++) {
					cellData[i][offset] = stream.readShort();
					cellData[i][offset + 1] = stream.readShort();
					cellData[i][offset + 2] = stream.readShort();
					cellData[i][offset + 3] = stream.readShort();
					offset += 4;
				}
				for (int j = 0; j < normalCount; j++) {
					cellData[i][offset] = stream.readShort();
					cellData[i][offset + 1] = stream.readShort();
					offset += 2;
				}
			}
			frameCount = stream.readInt();
			frameData = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				int elementCount = stream.readInt(); // elements
				int animType = stream.readByte(); // typeFlag
				int size;
				// Type 1 frames store (cell, hold time) pairs; other types store only cell
				// indices. Three elements take 10 shorts in type 1 and 7 otherwise. Index 3 holds
				// the group that selects the paint transform.
				if (animType == 1) {
					size = 4 + (elementCount << 1);
				} else {
					size = elementCount + 4;
				}
				frameData[i] = new short[size];
				frameData[i][0] = (short) size;
				frameData[i][1] = (short) elementCount;
				frameData[i][2] = (short) animType;
				frameData[i][3] = (short) stream.readInt(); // group
				int offset = 4;
				if (animType == 1) {
					for (int j = 0; j < elementCount; j++) {
						frameData[i][offset] = stream.readShort(); // cellIndex
						frameData[i][offset + 1] = stream.readShort(); // holdTime
						offset += 2;
					}
				} else {
					for (int j = 0; j < elementCount; j++) {
						frameData[i][offset] = stream.readShort(); // cellIndex
						offset++;
					}
				}
			}
			this.image = image;
			loaded = true;
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 스프라이트 시트 이미지를 교체한다.
	 */
	public final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * 현재 이미지를 반환한다.
	 */
	public final Image getImage() {
		if (Platform.checkKey1())
			return null;
		return image;
	}

	/**
	 * render에서 쓸 앵커 좌표를 설정한다.
	 */
	public final void setPosition(int x, int y) {
		if (Platform.checkKey1())
			return;
		anchorX = x;
		anchorY = y;
	}

	/**
	 * 로드 완료 상태로 표시한다. 인자는 사용하지 않는다.
	 */
	public final void markLoaded(boolean repack) {
		loaded = true;
	}

	/**
	 * Sets the active frame and resets to its first cell.
	 */
	public final void setSequence(int frame) {
		// Setting the current frame again does nothing and does not restart the animation;
		// restartSequence does that.
		if (frame == frameIndex) {
			return;
		}
		if (frame < 0 || frame >= frameCount) {
			throw new IndexOutOfBoundsException();
		}
		frameIndex = frame;
		elementIndex = 0;
		finished = false;
	}

	/**
	 * Returns the active frame index.
	 */
	public final int getFrame() {
		if (Platform.checkKey0())
			return 0;
		return frameIndex;
	}

	/**
	 * Restarts the active frame from its first element.
	 */
	public final void restartSequence(int sequence) {
		// Throws when the active frame has no elements.
		if (0 >= getElementCount()) {
			throw new IndexOutOfBoundsException();
		}
		elementIndex = 0;
		finished = false;
	}

	/**
	 * Returns the current cell element index.
	 */
	public final int getElementIndex() {
		return elementIndex;
	}

	/**
	 * Checks whether current element is final one.
	 */
	public final boolean isLastElement() {
		return elementIndex == getElementCount() - 1;
	}

	/**
	 * Returns currently active frame group data.
	 */
	private int getFrameGroup() {
		return frameData[frameIndex][3];
	}

	/**
	 * Updates the paint transform from the current paint transform.
	 */
	public final void rotateLeft() {
		transform = flipTable[transform][1];
	}

	/**
	 * Sets the paint transform from the active frame group.
	 */
	public final void rotateRight() {
		// Reads from the frame group, not from the current transform.
		transform = flipTable[getFrameGroup()][2];
	}

	/**
	 * Moves to next element, honoring looping/finished behavior.
	 */
	private void advance() {
		// Looping wraps to element 0. Otherwise the index stays on the last element and finished
		// is set until setSequence or restartSequence clears it.
		elementIndex++;
		if (elementIndex >= getElementCount()) {
			if (!looping) {
				elementIndex = getElementCount() - 1;
				finished = true;
			} else {
				elementIndex = 0;
			}
		}
	}

	/**
	 * Updates animation using current sequence type.
	 */
	public final boolean update(long deltaTime) {
		// Type 1 frames hold each element for its own time, stored after its cell index (element 2
		// reads index 9). Other frames use frameDelay. At most one element advances per call and
		// the excess carries over: hold 100 with elapsed 90 plus delta 66 advances and keeps 56.
		// Returns true when an element advanced.
		if (isTimedFrame()) {
			elapsedTime += deltaTime;
			// Current cell hold time in timed mode.
			int holdTime = this.frameData[this.frameIndex][4
					+ (this.elementIndex << 1)
					+ 1];
            // Timed mode advances immediately after hold time elapses.
            if (this.elapsedTime >= holdTime) {
                advance();
                elapsedTime -= holdTime;
                return true;
            }
        } else {
            elapsedTime += deltaTime;
            int delay = frameDelay;
            if (elapsedTime >= delay) {
                advance();
                elapsedTime -= delay;
                return true;
            }
        }
		return false;
	}

	/**
	 * Enables or disables sequence looping, and marks the data loaded: an instance that shares an
	 * earlier one's arrays never runs load itself.
	 */
	public final void setLooping(boolean loop) {
		if (Platform.checkKey1())
			return;
		loaded = true;
		looping = loop;
	}

	/**
	 * Checks whether a finite sequence reached its end.
	 */
	public final boolean isFinished() {
		if (Platform.checkKey0())
			return false;
		return finished;
	}

	/**
	 * Clears the time the current element has been shown.
	 */
	public final void reset() {
		elapsedTime = 0;
	}

	/**
	 * Returns current active cell index.
	 */
	private int getCellIndex() {
		if (isTimedFrame()) {
			// Type 1 frames store pairs, so the stride is 2.
			return frameData[frameIndex][4 + (elementIndex << 1)];
		}
		return frameData[frameIndex][4 + elementIndex];
	}

	/**
	 * Returns total cell element count of active frame.
	 */
	private int getElementCount() {
		return frameData[frameIndex][1];
	}

	/**
	 * Checks whether the active frame stores a hold time per element.
	 */
	private boolean isTimedFrame() {
		return frameData[frameIndex][2] == 1;
	}

	/**
	 * Returns the x offset of a point in the current cell, mirrored for group 2
	 * and zero for groups other than 0 and 2.
	 */
	public final int getPointX(int pointIndex) {
		int cell = getCellIndex();
		// Records after the vertex block are two shorts each, and this reads the first short of
		// record pointIndex. For one entry, two vertices and pointIndex 1, that is 8 + 4 + 8 + 2
		// = 22. Group 2 negates the value.
		int pointOffset = 8
				+ (cellData[cell][1] << 2)
				+ (cellData[cell][2] << 2)
				+ (pointIndex << 1);
		int x = cellData[cell][pointOffset];

		switch (getFrameGroup()) {
			case 0:
				break;

			case 2:
				x = -x;
				break;

			default:
				x = 0;
				break;
		}
		return x;
	}

	/**
	 * Returns the y offset of a point in the current cell,
	 * zero for groups other than 0 and 2.
	 */
	public final int getPointY(int pointIndex) {
		int cell = getCellIndex();
		int pointOffset = 8
				+ (cellData[cell][1] << 2)
				+ (cellData[cell][2] << 2)
				+ (pointIndex << 1);
		int y = cellData[cell][pointOffset + 1];

		switch (getFrameGroup()) {
			case 0:
				break;

			case 2:
				break;

			default:
				y = 0;
				break;
		}
		return y;
	}

	/**
	 * Returns the number of points in the current cell.
	 */
	public final int getPointCount() {
		if (Platform.checkKey0())
			return 0;
		int cell = getCellIndex();
		if (cell >= 0 || cell < cellCount)
			return cellData[cell][3];
		throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Tests whether two axis-aligned rectangles overlap.
	 */
	private static boolean overlaps(int rectX, int rectY, int rectW, int rectH,
			int clipX, int clipY, int clipW, int clipH) {
		// Edges are inclusive, so a box that only touches the clip edge still counts and is drawn.
		return clipX + clipW >= rectX
				&& clipX <= rectX + rectW
				&& clipY + clipH >= rectY
				&& clipY <= rectY + rectH;
	}

	/**
	 * Paints current sprite frame at the specified position.
	 */
	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, false);
	}

	/**
	 * Paints current sprite frame, optionally using the paint transform instead of the frame group.
	 */
	public final void draw(Graphics g, int x, int y, boolean useFrameTransform) {
		// A null Graphics throws even when nothing would be drawn.
		if (g == null) {
			throw new NullPointerException();
		}
		if (!loaded) // 데이터 로드 검사 (로드가 완료되지 않았으면 그리지 않고 즉시 복귀)
			return;
		int rawX = x;
		int rawY = y;
		// Entries wholly outside the current clip are skipped.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int group = getFrameGroup();
		if (useFrameTransform) {
			group = transform;
		}
		int cell;
		int entries;
		int offset;
		// Group 0 draws each entry with its own transform at its stored offset. Other groups
		// combine transforms and move entries around (x, y).
		if (group == 0) {
			cell = getCellIndex();
			entries = cellData[cell][1];
			offset = 8;
			for (int i = 0; i < entries; i++) {
				int boundW;
				int boundH;
				int srcX;
				int srcY;
				int entryX = 0;
				int entryY = 0;
				int w = 0;
				int h = 0;
				short regionIdx;
				short flags;
				if (multiImage) {
					regionIdx = cellData[cell][offset];
					entryX = cellData[cell][offset + 1] + rawX;
					entryY = cellData[cell][offset + 2] + rawY;
					flags = cellData[cell][offset + 3];
					w = images[regionIdx].getWidth();
					h = images[regionIdx].getHeight();
					// Transforms with bit 4 set turn the region by 90 degrees, so the on-screen
					// box swaps width and height.
					if ((flags & 4) != 0) {
						boundW = h;
						boundH = w;
					} else {
						boundW = w;
						boundH = h;
					}
					if (overlaps(entryX, entryY, boundW, boundH, clipX, clipY, clipW, clipH)) {
						// In multi-image mode the whole region image is the source rectangle.
						drawRegion(g, images[regionIdx], 0, 0, w, h, flags, entryX, entryY, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					regionIdx = cellData[cell][offset];
					entryX = cellData[cell][offset + 1] + rawX;
					entryY = cellData[cell][offset + 2] + rawY;
					flags = cellData[cell][offset + 3];
					srcX = regionRects[regionIdx][0];
					srcY = regionRects[regionIdx][1];
					w = regionRects[regionIdx][2];
					h = regionRects[regionIdx][3];
					if ((flags & 4) != 0) {
						boundW = h;
						boundH = w;
					} else {
						boundW = w;
						boundH = h;
					}
					if (overlaps(entryX, entryY, boundW, boundH, clipX, clipY, clipW, clipH)) {
						drawRegion(g, image, srcX, srcY, w, h, flags, entryX, entryY, Graphics.LEFT | Graphics.TOP);
					}
				}
				offset += 4;
			}
			return;
		}
		cell = getCellIndex();
		entries = cellData[cell][1];
		offset = 8;
		for (int i = 0; i < entries; i++) {
			int boundW;
			int boundH;
			int drawTransform;
			int srcX;
			int srcY;
			int entryX = 0;
			int entryY = 0;
			int w = 0;
			int h = 0;
			short regionIdx;
			short flags;
			if (multiImage) {
				regionIdx = cellData[cell][offset];
				entryX = cellData[cell][offset + 1] + rawX;
				entryY = cellData[cell][offset + 2] + rawY;
				flags = cellData[cell][offset + 3];
				w = images[regionIdx].getWidth();
				h = images[regionIdx].getHeight();
				if ((flags & 4) != 0) {
					boundW = h;
					boundH = w;
				} else {
					boundW = w;
					boundH = h;
				}
				// relX and relY are the negated entry offsets. Each case places the transformed
				// box around (x, y). For group 2 with offset 10 and width 20 at x 100, the entry
				// moves from 110..130 to 70..90.
				int relX = rawX - entryX;
				int relY = rawY - entryY;
				drawTransform = transformTable[flags][group];
				// 그룹 변환에 맞춰 엔트리 위치를 기준점 기준으로 다시 계산한다
				switch (group) {
					case 1:
						entryY = rawY - (boundH - relY);
						break;
					case 2:
						entryX = rawX - (boundW - relX);
						break;
					case 3:
						entryX = rawX - (boundW - relX);
						entryY = rawY - (boundH - relY);
						break;
					case 4:
						entryX = rawX - relY;
						entryY = rawY - relX;
						break;
					case 5:
						entryX = rawX - (boundH - relY);
						entryY = rawY - relX;
						break;
					case 6:
						entryX = rawX - relY;
						entryY = rawY - (boundW - relX);
						break;
					case 7:
						entryX = rawX - (boundH - relY);
						entryY = rawY - (boundW - relX);
						break;
				}
				// The box is recomputed from the combined transform, which may swap width and
				// height differently from the entry's own flags.
				if ((drawTransform & 4) != 0) {
					boundW = h;
					boundH = w;
				} else {
					boundW = w;
					boundH = h;
				}
				if (overlaps(entryX, entryY, boundW, boundH, clipX, clipY, clipW, clipH)) {
					drawRegion(g, images[regionIdx], 0, 0, w, h, drawTransform, entryX, entryY, Graphics.LEFT | Graphics.TOP);
				}
				offset += 4;
			} else {
				// Same repositioning as the multi-image branch, with the source taken from
				// regionRects.
				regionIdx = cellData[cell][offset];
				entryX = cellData[cell][offset + 1] + rawX;
				entryY = cellData[cell][offset + 2] + rawY;
				flags = cellData[cell][offset + 3];
				srcX = regionRects[regionIdx][0];
				srcY = regionRects[regionIdx][1];
				w = regionRects[regionIdx][2];
				h = regionRects[regionIdx][3];
				boolean swapped = ((flags & 4) != 0);
				if (swapped) {
					boundW = h;
					boundH = w;
				} else {
					boundW = w;
					boundH = h;
				}
				int relX = rawX - entryX;
				int relY = rawY - entryY;
				drawTransform = transformTable[flags][group];
				// 그룹 변환에 맞춰 엔트리 위치를 기준점 기준으로 다시 계산한다
				switch (group) {
					case 1:
						entryY = rawY - (boundH - relY);
						break;
					case 2:
						entryX = rawX - (boundW - relX);
						break;
					case 3:
						entryX = rawX - (boundW - relX);
						entryY = rawY - (boundH - relY);
						break;
					case 4:
						entryX = rawX - relY;
						entryY = rawY - relX;
						break;
					case 5:
						entryX = rawX - (boundH - relY);
						entryY = rawY - relX;
						break;
					case 6:
						entryX = rawX - relY;
						entryY = rawY - (boundW - relX);
						break;
					case 7:
						entryX = rawX - (boundH - relY);
						entryY = rawY - (boundW - relX);
						break;
				}
				boolean rotated = ((drawTransform & 4) != 0);
				if (rotated) {
					boundW = h;
					boundH = w;
				} else {
					boundW = w;
					boundH = h;
				}
				if (overlaps(entryX, entryY, boundW, boundH, clipX, clipY, clipW, clipH)) {
					drawRegion(g, image, srcX, srcY, w, h, drawTransform, entryX, entryY, Graphics.LEFT | Graphics.TOP);
				}
				offset += 4;
			}
		}
	}

	/**
	 * Paints sprite at configured anchor position.
	 */
	public final void render(Graphics g) {
		draw(g, anchorX, anchorY);
	}

	/**
	 * Draws only the requested source rectangle from an image.
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y,
			int w, int h,
			int transform,
			int destX, int destY,
			int anchor) {
		g.drawRegion(img, x, y, w, h, transform, destX, destY, anchor);
	}
}
