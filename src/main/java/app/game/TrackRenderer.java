/*
 * Loads a level file into meshes, scene nodes and a track, steers a chase camera along that track,
 * and each frame turns visible model triangles, track segments and sprites into a flat buffer of
 * projected screen coordinates with one depth key per entry. The calls run in this order:
 * loadLevel, then prepareFrame, then each frame followTarget or updateCamera, renderTrack,
 * sortPrimitives and drawPrimitives. The frame state (primitiveData, sortKeys, primitiveCount,
 * dataPos, spriteList) is static and shared by every instance. Static vectors such as carPos,
 * carAhead and carDelta hold camera values and are also overwritten as scratch by renderTriangle,
 * renderSegment and addSprite.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.image.DataReader;
import app.image.GeometryUtil;

public class TrackRenderer {
	public static Camera rasterizer=null;
	/**
	 * Every mesh of the level, including named placeholder meshes created by instance records;
	 * loadSegmentFiles later fills the flagged ones, and dispose unloads them all.
	 */
	private Vector meshes =new Vector();
	/**
	 * After loading, the list is made circular; startCursor and endCursor, set by seek, bound the
	 * run of nodes that renderTrack draws.
	 */
	protected static NodeList nodes =new NodeList();
	/**
	 * Nodes read with marked set; renderTrack draws them every frame after the windowed nodes, and
	 * renderItem skips the sphere culling test for them.
	 */
	private static Vector deferredItems =new Vector();
	/**
	 * renderTrack draws from the focused segment plus this value down to the focused segment minus
	 * one, so 22 segments for the value 20.
	 */
	private static int drawAhead =20;
	/**
	 * updateWindow asks the node list for segments currentSegment+1 up to currentSegment+15, with
	 * only the end wrapped by the track's point count.
	 */
	private static int windowSize =15;
	public static Track sceneMap =null;
	/**
	 * Ints per buffer entry; sortPrimitives and drawPrimitives turn an entry number into an offset
	 * with a shift by 3, so this must stay 8.
	 */
	private static int entryStride =8;
	private static int maxPrimitives =1500;
	/**
	 * Triangle entries hold x0, y0, x1, y1, x2, y2, type and color. Sprite entries hold x, y,
	 * three unused slots, camera z shifted right 8, type and the spriteList index, so the type
	 * sits at offset 6 in both.
	 */
	private static int[] primitiveData;
	/**
	 * High 32 bits hold 65536 minus the entry's largest z/w scaled by 65536; low bits hold the
	 * entry number used to find its data after sorting.
	 */
	private static long[] sortKeys;
	/**
	 * Triangles and sprites both write eight ints, so dataPos stays eight times this count and the
	 * buffer-full test on dataPos also keeps sortKeys in range.
	 */
	private static int primitiveCount =0;
	private static int dataPos =0;
	private static int visitedCount =0;
	private static int culledCount =0;
	public static int evenSegmentColor =0x555555;
	public static int oddSegmentColor =0x555555;
	public static int evenFillColor =0x555555;
	public static int oddFillColor =0x555555;
	public static int evenLineColor =0x555555;
	public static int oddLineColor =0x555555;
	/**
	 * Colour of the stripe quads on even segments.
	 */
	private static int highlightColor =0xffffff;
	/**
	 * Screen row that clip-space y of 0 lands on; applyResolution sets it to 170.
	 */
	protected static int horizonOffset =200;
	private static int screenHeight;
	private static int focalLength;
	private static int centerX;
	private static int centerY;
	/**
	 * Clip-space corners written by transformVec4 and read by addPrimitive; each clip step
	 * rewrites them before the next addPrimitive.
	 */
	private static Vector4 vertexA =new Vector4();
	private static Vector4 vertexB =new Vector4();
	private static Vector4 vertexC =new Vector4();
	public static FixedVector3 carPos =new FixedVector3();
	public static FixedVector3 carAhead = new FixedVector3();
	public static FixedVector3 carDelta =new FixedVector3();
	public static FixedVector3 aheadPos =new FixedVector3();
	public static FixedVector3 sidePos =new FixedVector3();
	public static FixedVector3 sideDelta = new FixedVector3();
	private static FixedVector3 sideFar = new FixedVector3();
	private static FixedVector3 carPosB =new FixedVector3();
	private static FixedVector3 carPosC =new FixedVector3();
	public static Vector2 positionA=new Vector2();
	public static Vector2 positionB=new Vector2();
	/**
	 * Point the camera chases; followTarget keeps it within ballRadius of the target horizontally
	 * and eases it toward an orbit point.
	 */
	private FixedVector3 ballPos =new FixedVector3();
	private FixedVector3 cameraPos =new FixedVector3();
	public Vector3 cameraMatrix =new Vector3();
	/**
	 * Multiplied by sin and cos and shifted right 16, so it is in position units; 163840 is 2.5
	 * times 65536.
	 */
	public long ballRadius =163840L;
	/**
	 * Negative one twentieth of GeometryUtil.period, applied as the camera's first rotation.
	 */
	protected long viewTilt =-GeometryUtil.period/20;
	public static long cameraAngle =0;
	protected static long cameraHeight =0x10000;
	protected static long offsetX =0;
	protected static long offsetY =0;
	protected static long offsetZ =0;
	/**
	 * Smallest screen y among road-surface triangles that needed no clipping; renderTrack resets
	 * it to the screen height each frame.
	 */
	public int nearestDepth =0;
	public static boolean followEnabled =true;
	private Triangle triangleScratch;
	public static Vehicle target =null;
	/**
	 * Midpoint of the first two corners of the first type 2 entry written in a frame.
	 */
	public static int focusX =0;
	public static int focusY =0;
	/**
	 * hasFocus allows one focus write per frame. currentSegment is the segment the camera and node
	 * window follow.
	 */
	private static boolean hasFocus =false;	public static int currentSegment =0;
	private static Vector3 physicsMatrix =new Vector3();
	private static Vector3 cullNormal =new Vector3();
	private static int[] nearIndices =new int[3];
	private static int[] farIndices =new int[3];
	private static FixedVector3 scratchA =new FixedVector3();
	private static FixedVector3 scratchB =new FixedVector3();
	private static FixedVector3 scratchC =new FixedVector3();
	private static FixedVector3 scratchD =new FixedVector3();
	private static FixedVector3 scratchE =new FixedVector3();
	/**
	 * Buffer positions of pending type 6 entries in sortPrimitives; it can hold six.
	 */
	private static int[] cullStack =new int[6];
	private static FixedVector3 edgeA1 =new FixedVector3();
	private static FixedVector3 edgeA2 =new FixedVector3();
	private static FixedVector3 edgeB1 =new FixedVector3();
	private static FixedVector3 edgeB2 =new FixedVector3();
	private static FixedVector3 shadeA1 =new FixedVector3();
	private static FixedVector3 shadeB1 =new FixedVector3();
	private static FixedVector3 shadeA2 =new FixedVector3();
	private static FixedVector3 shadeB2 =new FixedVector3();
	private static FixedVector3 sideShadeA =new FixedVector3();
	private static FixedVector3 sideShadeB =new FixedVector3();
	private static FixedVector3 sideShadeC =new FixedVector3();
	private static FixedVector3 sideShadeD =new FixedVector3();
	/**
	 * An offset (delta << shift) / length has length 2^shift whatever the edge length: delta
	 * (262144,0,0) with shift 15 gives (32768,0,0). shiftA bounds the inner border band, shiftB
	 * the outer one, shiftC is the stripe half-width.
	 */
	public static int shiftA=15;
	public static int shiftB=16;
	private static int shiftC=13;
	/**
	 * True only while renderSegment emits the road surface, so border and stripe triangles never
	 * change nearestDepth.
	 */
	private static boolean inCamera=false;
	/**
	 * True only around addPrimitive for triangles that needed no clipping.
	 */
	private static boolean inTrackPass=false;
	/**
	 * Sprites accepted this frame, found through the index at offset 7 of their entries.
	 */
	private static AnimatedSprite[] spriteList=new AnimatedSprite[50];
	private static int spriteCount=0;
	/**
	 * Projection constants from the current screen size; applyResolution recomputes them with
	 * horizonOffset 170.
	 */
	public TrackRenderer(){
		screenHeight=DataReader.screenHeight;
		focalLength=GeometryUtil.max(DataReader.screenHeight, DataReader.screenWidth);
		// With a 240x320 screen and horizonOffset 200: focalLength 320, centerX 320-120 = 200,
		// centerY 320-160+(200-160) = 200; addPrimitive then maps clip x 0 to 320-200 = 120, the
		// middle column, and clip y 0 to 200+320-320 = 200.
		centerX=focalLength-(DataReader.screenWidth>>1);
		centerY=focalLength-(DataReader.screenHeight>>1)+(horizonOffset-(DataReader.screenHeight>>1));
	}
	/**
	 * Reads a record count and then records tagged 0 to 4. An exception is printed and stops
	 * reading, but the stream is still closed and the later steps still run, so a level can end up
	 * partly loaded.
	 */
	public final void loadLevel(int levelIndex){
		// nodes and deferredItems are static, so clearing them here empties them for every
		// instance.
		meshes.removeAllElements(); nodes.clear(); deferredItems.removeAllElements();
		String path = "/res/ks/level" + levelIndex + ".bin";
		DataInputStream stream = null;
		try {
			stream = DataReader.open(path);
			short count = DataReader.readShort(stream);
			for (int i = 0; i < count; i++) {
				byte type = DataReader.readByte(stream);
				switch (type) {
				// Type 0: a full mesh, then its marked flag and state value.
				case 0: {
					// Standalone model
					Mesh model = new Mesh();
					model.load(stream);
					meshes.addElement(model);
					
					SceneNode node = new SceneNode((byte) 0, model);
					node.marked = DataReader.readBoolean(stream);
					node.state = DataReader.readShort(stream);
					if (!node.marked) {
						nodes.insert(node);
					} else {
						deferredItems.addElement(node);
					}
					break;
				}
				case 1: {
					// Instances referencing a mesh by name
					String meshPath = DataReader.readString(stream);
					// The first short becomes each node's group; the third short chooses a mesh
					// instance when negative or a sprite otherwise, and becomes the node index.
					short instanceCount = DataReader.readShort(stream);
					short floorHeight = DataReader.readShort(stream);
					short extra = DataReader.readShort(stream);
					
					// Declared outside the instance loop, so once set it is kept for later
					// instances unless the name search finds a match.
					Mesh refMesh = null;
					for (int j = 0; j < instanceCount; j++) {
						FixedVector3 offset = new FixedVector3();
						offset.read(stream);
						// Rotation and scale are read for sprite instances too, which keeps the
						// stream aligned for the next record.
						int rotAmount = DataReader.readInt(stream);
						Vector3 scale = new Vector3();
						scale.read(stream);
						short renderMode = DataReader.readShort(stream);
						
						// Find referenced mesh
						for (int m = 0; m < meshes.size(); m++) {
							Mesh candidate = (Mesh) meshes.elementAt(m);
							if (candidate.name != null && candidate.name.equals(meshPath)) {
								refMesh = candidate;
								break;
							}
						}
						// If not found, register a named mesh whose data is loaded afterwards
						if (refMesh == null) {
							refMesh = new Mesh();
							refMesh.name = meshPath;
							meshes.addElement(refMesh);
						}
						
						if (extra < 0) {
							// Standard mesh instance
							SceneNode entry = new SceneNode((byte) 1, refMesh);
							entry.position = offset;
							entry.buildTransform(rotAmount, scale);
							entry.group = (byte) floorHeight;
							entry.index = extra;
							entry.state = renderMode;
							nodes.insert(entry);
							// Only standard instances set loaded, which loadSegmentFiles checks; a
							// name used only by sprites is never read from its own file.
							refMesh.loaded = true;
						} else {
							// Sprite instance
							SceneNode sprite = new AnimatedSprite((byte) 5, offset);
							sprite.group = (byte) floorHeight;
							sprite.index = extra;
							sprite.state = renderMode;
							nodes.insert(sprite);
						}
					}
					break;
				}
				case 2: {
					// Primary track mesh
					Mesh trackMesh = new Mesh();
					trackMesh.load(stream);
					meshes.addElement(trackMesh);
					// sceneMap is the track that renderTrack, updateCamera and followTarget use.
					sceneMap = new Track((byte) 2, trackMesh);
					break;
				}
				case 3: case 4:
					Mesh trackData = new Mesh();
					trackData.load(stream);
					meshes.addElement(trackData);
					new Track(type, trackData);
					break;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}finally{
			try {
				if(stream!=null) stream.close();
			} catch (Exception e) {}
		}
		// prepareFrame's do-while walks the list until it returns to head, which needs the
		// circular link.
		nodes.makeCircular();
		loadSegmentFiles();
	}
	/**
	 * Fills each named mesh that has loaded set from /res/ks/<name>.bin; a failed file is logged
	 * and that mesh keeps its empty placeholder state.
	 */
	private void loadSegmentFiles(){
		DataInputStream stream = null;
		for(int i=0;i<meshes.size();i++){
			Mesh e=(Mesh)meshes.elementAt(i);
			if(e.name!=null && e.loaded==true){
				String path = "/res/ks/" + e.name + ".bin";
				System.out.println("try to load :"+path);
				try {
					stream = DataReader.open(path);
					e.load(stream);
				} catch (Exception err) {
					System.out.println("fail to load :"+path);
				}finally{
					try {
						if(stream!=null) stream.close();
					} catch (Exception e2) {}
				}
			}
		}
	}
	/**
	 * Runs after loadLevel. It allocates the buffers on first use, and again after dispose nulls
	 * them. It builds the track points, initialises each node once (the walk needs a non-empty
	 * list), then creates a new Camera and places it at segment 0.
	 */
	public final void prepareFrame(){
		if (primitiveData == null) {
			primitiveData = new int[maxPrimitives * entryStride];
		}
		if (sortKeys == null) {
			sortKeys = new long[maxPrimitives];
		}
		if (triangleScratch == null) {
			triangleScratch = new Triangle();
		}
		if (sceneMap != null) {
			sceneMap.buildPoints();
		}
		ListNode node=nodes.head;
		do {
			node.data.init();
		} while(!(node = node.getNext()).equals(nodes.head));
		resetCounters();
		rasterizer=new Camera();
		// Cleared before updateCamera so seek starts from an empty window.
		nodes.startCursor = null;
		nodes.endCursor = null;
		updateCamera(0);
		return;
	}
	/**
	 * Places the eye at track point segment-3, raised by cameraHeight and offsetY. It faces along
	 * the direction from point segment to segment+1, with heading atan2(-dz, dx) wrapped. The
	 * camera is rebuilt in the same sequence followTarget uses: reset, tilt, heading minus half a
	 * period, eye.
	 */
	protected final void updateCamera(int segment) {
		if (sceneMap != null) {
			currentSegment = segment;
			sceneMap.getPoint(currentSegment, carPos);
			sceneMap.getPoint(currentSegment + 1, carAhead);
			sceneMap.getPoint(currentSegment - 3, carDelta);
			cameraMatrix.set(carAhead.coordX - carPos.coordX, 
							 carAhead.coordY - carPos.coordY, 
							 carAhead.coordZ - carPos.coordZ);
			cameraAngle = GeometryUtil.wrapAngle(GeometryUtil.atan2(
					-cameraMatrix.coordZ, cameraMatrix.coordX));
			ballPos.set(carDelta.coordX, carDelta.coordY, carDelta.coordZ);
			ballPos.coordY = carDelta.coordY + cameraHeight + offsetY;
			cameraPos.copyFrom(ballPos);
			rasterizer.reset();
			rasterizer.rotateY(viewTilt);
			rasterizer.rotateX(cameraAngle - GeometryUtil.period / 2);
			rasterizer.setEye(cameraPos.coordX, cameraPos.coordY, cameraPos.coordZ);
		}
		updateWindow();
		return;
	}
	/**
	 * Requires sceneMap, since the window end is taken modulo its point count.
	 */
	private static void updateWindow(){
		nodes.seek(currentSegment+1, 
				(currentSegment + windowSize) % sceneMap.pointCount());
		return;
	}
	public static void applyResolution(int resolution){
		horizonOffset=170;
		screenHeight=DataReader.screenHeight;
		focalLength=GeometryUtil.max(DataReader.screenHeight, DataReader.screenWidth);
		centerX=focalLength-(DataReader.screenWidth>>1);
		centerY=focalLength-(DataReader.screenHeight>>1)+(horizonOffset-(DataReader.screenHeight>>1));
		return;
	}
	public static void setTarget(Vehicle vehicle){
		target=vehicle; return;
	}
	/**
	 * Does nothing without a target. It keeps currentSegment and the node window on the target's
	 * segment and turns cameraAngle toward the heading from the target's point to two points
	 * ahead. It then moves ballPos and rebuilds the camera.
	 */
	public void followTarget(){
		if(target==null) return;
		if(currentSegment!=target.trackIndex){
			currentSegment=target.trackIndex;
			sceneMap.getPoint(target.trackIndex, carPos);
			sceneMap.getPoint(target.trackIndex+1, carAhead);
			cameraMatrix.set(carAhead.coordX-carPos.coordX, 
					carAhead.coordY-carPos.coordY, 
					carAhead.coordZ-carPos.coordZ);
			updateWindow();
		}
		sceneMap.getPoint(target.trackIndex, carPos);
		sceneMap.getPoint(target.trackIndex+2, carDelta);
		carAhead.copyFrom(carDelta.subtract(carPos));
		long heading = GeometryUtil.wrapAngle(
				GeometryUtil.atan2(-carAhead.coordZ, carAhead.coordX));
		long angleDelta;
		// Turns only for gaps of at least 10. step = gap*6/period + 1, and the camera closes
		// step/(step+5) of the gap. Below a sixth of period, step is 1, so a sixth of the gap
		// closes per call; at half a period, step is 4 and 4/9 closes. isAngleBefore picks the
		// direction.
		if (GeometryUtil.abs(angleDelta = GeometryUtil.angleDistance(
				cameraAngle,heading)) >= 10) {
			long step = angleDelta * 6 / GeometryUtil.period + 1;
			if (GeometryUtil.isAngleBefore(heading, cameraAngle)) {
				cameraAngle += angleDelta * step / (step + 6 - 1);
			} else {
				cameraAngle -= angleDelta * step / (step + 6 - 1);
			}
			cameraAngle = GeometryUtil.wrapAngle(cameraAngle);
		}
		long orbitAngle = GeometryUtil.wrapAngle(cameraAngle + GeometryUtil.period);
		// Orbit point ballRadius from the target along orbitAngle in the horizontal plane.
		long targetX = target.position.coordX + (ballRadius * GeometryUtil.cos(orbitAngle) >> 16);
		long targetZ = target.position.coordZ - (ballRadius * GeometryUtil.sin(orbitAngle) >> 16);
		
		// carPos is reused as scratch for target minus ball. When the horizontal gap exceeds
		// ballRadius, the ball moves half the excess toward the target: a gap of 4.0 with radius
		// 2.5 moves it 0.75.
		carPos.copyFrom(target.position.subtract(ballPos)); 
		long dist;
		if ((dist=GeometryUtil.isqrt(carPos.coordX * carPos.coordX 
				+ carPos.coordZ * carPos.coordZ)) > ballRadius) {
			ballPos.coordX += (dist - ballRadius) * carPos.coordX / (2 * dist);
			ballPos.coordZ += (dist - ballRadius) * carPos.coordZ / (2 * dist);
		}
		// Then a quarter of the remaining gap to the orbit point closes each call, and the height
		// snaps to target height plus cameraHeight.
		ballPos.coordX += (targetX - ballPos.coordX) / 4;
		ballPos.coordZ += (targetZ - ballPos.coordZ) / 4;
		ballPos.coordY = target.position.coordY + cameraHeight;
		cameraPos.set(ballPos.coordX + offsetX, ballPos.coordY + offsetY, ballPos.coordZ + offsetZ);
		rasterizer.reset();rasterizer.rotateY(viewTilt);
		rasterizer.rotateX(GeometryUtil.wrapAngle(cameraAngle - GeometryUtil.period/2));
		rasterizer.setEye(cameraPos.coordX, cameraPos.coordY, cameraPos.coordZ);
	}
	/**
	 * Rebuilds the frame's entries from scratch, in this order: windowed nodes from startCursor up
	 * to but not including endCursor, then deferred nodes, then track segments from far to near.
	 * skipItems limits it to the track. Nothing happens before prepareFrame creates the camera.
	 */
	public final void renderTrack(boolean skipItems) {
		if (rasterizer == null) return;
		resetCounters();
		if (!skipItems) {
			for(ListNode trav=nodes.startCursor;
				trav!=null && !trav.equals(nodes.endCursor);
				trav=trav.getNext()){
				renderItem(trav.data);
			}
			for (int i = 0; i < deferredItems.size(); i++) {
				renderItem((SceneNode)deferredItems.elementAt(i));
			}
		}
		if(sceneMap!=null){
			int seg=0;
			nearestDepth=DataReader.screenHeight;
			hasFocus=false;
			Track map=sceneMap;
			int vehicleSeg=target!=null ? target.trackIndex : currentSegment;
			if(map!=null){
				for(seg=vehicleSeg+drawAhead;seg>=vehicleSeg-1;--seg){
					renderSegment(seg);
				}
			}
		}
	}
	private static void resetCounters() {
		dataPos = 0;
		primitiveCount = 0;
		visitedCount = 0;
		culledCount = 0;
		spriteCount = 0;
	}
	/**
	 * Accepts active, visible nodes of type 5, or of type 0 or 1 with a model. Each unmarked model
	 * is tested as a sphere against four planes built from nearPlane and the camera bounds. dot >=
	 * 0 together with dot² > r²·|n|² (lengthSquared shifted back by 32) means the sphere lies
	 * wholly outside that plane, so the node is dropped.
	 */
	private void renderItem(SceneNode item) {
		if(item==null || !item.active || !item.visible) return;
		if ((item.type!=5) && (item.type != 1 && item.type != 0 || item.model == null)){
			return;
		}
		if (item.type == 5) {
			AnimatedSprite sprite = (AnimatedSprite) item;
			sprite.advanceFrame();
			addSprite(sprite);
			return;
		}
		if (!item.marked) {
			long radius = item.radius;
			long halfWidth =rasterizer.halfWidth;
			long minX=rasterizer.minX;
			long maxY=rasterizer.maxY;
			long minY=rasterizer.minY;
			long negNear=-Camera.nearPlane;
			FixedVector3 nodeTarget = item.center;
			FixedVector3 cam = rasterizer.projectPoint(nodeTarget);
			long dot,disc;
			Vector3 physicsMatrix=TrackRenderer.physicsMatrix;
			physicsMatrix.set(-negNear, 0, halfWidth);
			if ((dot=physicsMatrix.dotFixed(cam)) >= 0 && 
					(disc=(dot * dot) - (radius * radius) * 
					(physicsMatrix.lengthSquared() >> 32)) > 0) {
				return;
			}
			physicsMatrix.set(negNear, 0, -minX);
			if ((dot=physicsMatrix.dotFixed(cam)) >= 0 && 
					(disc=(dot * dot) - (radius * radius) * 
					(physicsMatrix.lengthSquared() >> 32)) > 0) {
				return;
			}
			physicsMatrix.set(0, -negNear, maxY);
			if ((dot=physicsMatrix.dotFixed(cam)) >= 0 && 
					(disc=(dot * dot) - (radius * radius) * 
					(physicsMatrix.lengthSquared() >> 32)) > 0) {
				return;
			}
			physicsMatrix.set(0, negNear, -minY);
			if ((dot=physicsMatrix.dotFixed(cam)) >= 0 && 
					(disc=(dot * dot) - (radius * radius) * 
					(physicsMatrix.lengthSquared() >> 32)) > 0) {
				return;
			}
		}
		visitedCount++;
		Mesh model = item.model;
		// Each colour row stores triangle fans. A fan of count indices yields count-2 triangles
		// sharing its first index, and fans under 3 yield none. Indices are 1-based into a flat
		// x,y,z array: index 5 gives v 4 and offset 12, reading vertices[12..14].
		for (int row = 0; row < model.fanSizes.length; row++) {
			int base = 0;
			for (int col = 0; col < model.fanSizes[row].length; col++) {
				byte count = model.fanSizes[row][col];
				int k = 0;
				while (k <= count - 3) {
					int v0;
					int o0=(v0=model.indices[row][base]-1);
					o0+=v0+v0;
					triangleScratch.vertexA.coordX=model.vertices[o0++];
					triangleScratch.vertexA.coordY=model.vertices[o0++];
					triangleScratch.vertexA.coordZ=model.vertices[o0];
					int v1;
					int o1=(v1=model.indices[row][base+1+k]-1);
					o1+=v1+v1;
					triangleScratch.vertexB.coordX=model.vertices[o1++];
					triangleScratch.vertexB.coordY=model.vertices[o1++];
					triangleScratch.vertexB.coordZ=model.vertices[o1];
					int v2;
					int o2=(v2=model.indices[row][base+2+k]-1);
					o2+=v2+v2;
					triangleScratch.vertexC.coordX=model.vertices[o2++];
					triangleScratch.vertexC.coordY=model.vertices[o2++];
					triangleScratch.vertexC.coordZ=model.vertices[o2];
					triangleScratch.color=model.colors[row];
					renderTriangle(triangleScratch, item);
					++k;
				} base+=count;
			}
		}
		return;
	}
	/**
	 * Moves tri into camera space, applying the instance transform first for type 1 owners. It
	 * then drops tri, adds it whole, or splits it at the camera plane. tri's corners are
	 * overwritten, and the owner's type becomes the entry type (0 when owner is null).
	 */
	private void renderTriangle(Triangle tri,SceneNode owner){
		byte j=0;
		if (owner != null) {
		if ((j=owner.type)==1 
				&& owner.transform != null) {
				owner.transform.transformPoint(tri.vertexA);
				owner.transform.transformPoint(tri.vertexB);
				owner.transform.transformPoint(tri.vertexC);
			}
			rasterizer.transform(tri.vertexA);
			rasterizer.transform(tri.vertexB);
			rasterizer.transform(tri.vertexC);
		}		
		// The normal dotted with the centroid is non-negative when the face points away from the
		// origin or is edge-on; carPos holds the centroid afterwards.
		cullNormal.copyFrom(tri.computeNormal());
		carPos.set((tri.vertexA.coordX + tri.vertexB.coordX + tri.vertexC.coordX) / 3, 
				(tri.vertexA.coordY + tri.vertexB.coordY + tri.vertexC.coordY) / 3,
				(tri.vertexA.coordZ + tri.vertexB.coordZ + tri.vertexC.coordZ) / 3);
		if (cullNormal.dotFixed(carPos) >= 0) {
			culledCount++;
			return;
		}
		rasterizer.transformVec4(vertexA, tri.vertexA);
		rasterizer.transformVec4(vertexB, tri.vertexB);
		rasterizer.transformVec4(vertexC, tri.vertexC);
		int outA = Camera.computeOutcode(vertexA);
		int outB = Camera.computeOutcode(vertexB);
		int outC = Camera.computeOutcode(vertexC);
		// An outcode of 0 at every corner means fully inside; a bit shared by all three means all
		// lie beyond one plane.
		if ((outA | outB | outC) == 0) {
			inTrackPass=true;
			addPrimitive(tri.color, j);
			inTrackPass=false;
			return;
		}
		if ((outA & outB & outC) != 0) return;
		int nearBehind = 0;
		int farCount = 0;
		// Each corner is sorted by the sign of its offset from cameraTarget dotted with
		// cameraOffset. Positive corners are kept; with none kept, nothing is added.
		for (int vertIdx = 0; vertIdx < 3; vertIdx++) {
			tri.computeNormal();
			FixedVector3 vertex = tri.getVertex(vertIdx);
			cullNormal.copyFrom(vertex.subtract(rasterizer.cameraTarget));
			if (cullNormal.dot(rasterizer.cameraOffset) > 0) {
				nearIndices[nearBehind] = vertIdx;
				nearBehind++;
			} else {
				farIndices[farCount] = vertIdx;
				farCount++;
			}
		}
		if (nearBehind == 3) {
			addPrimitive(tri.color, j);
			return;
		}
		// Kept A and B, dropped C: D is where B–C crosses the plane and E where A–C does. The quad
		// is added as A,B,D and A,D,E, and isCyclicOrder on the original corner numbers picks each
		// order. If E cannot be found, the first half is already added.
		if (nearBehind == 2) {
			scratchA.copyFrom(tri.getVertex(nearIndices[0]));
			scratchB.copyFrom(tri.getVertex(nearIndices[1]));
			scratchC.copyFrom(tri.getVertex(farIndices[0]));
			FixedVector3 crossD=GeometryUtil.crossPoint(
					scratchB,scratchC, 
					rasterizer.cameraOffset, 
					rasterizer.cameraTarget);
			if (crossD == null) return;
			scratchD.copyFrom(crossD);
			boolean flip = GeometryUtil.isCyclicOrder(nearIndices[0], nearIndices[1], farIndices[0]);
			tri.setVertexA(scratchA);
			if (flip) {
				tri.setVertexB(scratchB);
				tri.setVertexC(scratchD);
			} else {
				tri.setVertexB(scratchD);
				tri.setVertexC(scratchB);
			}
			rasterizer.transformVec4(vertexA, tri.vertexA);
			rasterizer.transformVec4(vertexB, tri.vertexB);
			rasterizer.transformVec4(vertexC, tri.vertexC);
			addPrimitive(tri.color, j);
			FixedVector3 crossE=GeometryUtil.crossPoint(scratchA, scratchC, 
					rasterizer.cameraOffset, rasterizer.cameraTarget);
			if (crossE == null) return;
			scratchE.copyFrom(crossE);
			tri.setVertexA(scratchA);
			if (flip) {
				tri.setVertexB(scratchD);
				tri.setVertexC(scratchE);
			} else {
				tri.setVertexB(scratchE);
				tri.setVertexC(scratchD);
			}
			rasterizer.transformVec4(vertexA, tri.vertexA);
			rasterizer.transformVec4(vertexB, tri.vertexB);
			rasterizer.transformVec4(vertexC, tri.vertexC);
			addPrimitive(tri.color, j);
			return;
		}
		// One kept corner A: the kept piece is A,D,E with D on A–B and E on A–C.
		if (nearBehind == 1) {
			scratchA.copyFrom(tri.getVertex(nearIndices[0]));
			scratchB.copyFrom(tri.getVertex(farIndices[0]));
			scratchC.copyFrom(tri.getVertex(farIndices[1]));
			boolean third = GeometryUtil.isCyclicOrder(nearIndices[0], farIndices[0], farIndices[1]);
			FixedVector3 crossD=GeometryUtil.crossPoint(scratchA, scratchB, 
					rasterizer.cameraOffset, rasterizer.cameraTarget);
			if (crossD == null) return;
			scratchD.copyFrom(crossD);
			FixedVector3 crossE=GeometryUtil.crossPoint(scratchA, scratchC, 
					rasterizer.cameraOffset, rasterizer.cameraTarget);
			if (crossE == null) return;
			scratchE.copyFrom(crossE);
			tri.setVertexA(scratchA);
			if (third) {
				tri.setVertexB(scratchD);
				tri.setVertexC(scratchE);
			} else {
				tri.setVertexB(scratchE);
				tri.setVertexC(scratchD);
			}
			rasterizer.transformVec4(vertexA, tri.vertexA);
			rasterizer.transformVec4(vertexB, tri.vertexB);
			rasterizer.transformVec4(vertexC, tri.vertexC);
			addPrimitive(tri.color, j);
		}
	}
	/**
	 * Appends an entry for vertexA..C, or drops it when the buffer is full. Screen x is
	 * (x+w)·focalLength/w − centerX and y is centerY + screenHeight − (y+w)·focalLength/w.
	 */
	private void addPrimitive(int color, byte type) {
		if (dataPos >= primitiveData.length) {
			return;
		}
		primitiveData[dataPos++] = (int) ((vertexA.xComp + vertexA.wComp) * focalLength / vertexA.wComp - centerX);
		primitiveData[dataPos++] = (int) (centerY + screenHeight - (vertexA.yComp + vertexA.wComp) * focalLength / vertexA.wComp);
		primitiveData[dataPos++] = (int) ((vertexB.xComp + vertexB.wComp) * focalLength / vertexB.wComp - centerX);
		primitiveData[dataPos++] = (int) (centerY + screenHeight - (vertexB.yComp + vertexB.wComp) * focalLength / vertexB.wComp);
		primitiveData[dataPos++] = (int) ((vertexC.xComp + vertexC.wComp) * focalLength / vertexC.wComp - centerX);
		primitiveData[dataPos++] = (int) (centerY + screenHeight - (vertexC.yComp + vertexC.wComp) * focalLength / vertexC.wComp);
		primitiveData[dataPos++] = type;
		primitiveData[dataPos++] = color;
		// A corner with z/w 0.75 (49152) as the largest gives depth 65536−49152 = 16384; larger
		// z/w means a smaller key.
		long minZ = (65536L - java.lang.Math.max(java.lang.Math.max((vertexA.zComp << 16) / vertexA.wComp, (vertexB.zComp << 16) / vertexB.wComp), (vertexC.zComp << 16) / vertexC.wComp));
		sortKeys[primitiveCount] = (minZ << 32) | primitiveCount;
		// Road triangles that needed no clipping can lower nearestDepth to their smallest y. The
		// first type 2 entry sets the focus, and since + binds tighter than >>, each focus value
		// is the halved sum.
		if (type == 2) {
			int minDepth;
			if ((minDepth=GeometryUtil.min(GeometryUtil.min(primitiveData[dataPos - 8+1], primitiveData[dataPos - 8+3]), primitiveData[dataPos - 8+5])) < nearestDepth && inCamera && inTrackPass) {
				nearestDepth = minDepth;
			}
			if (!hasFocus) {
				focusX = primitiveData[dataPos - 8] + primitiveData[dataPos - 8+2] >> 1;
				focusY = primitiveData[dataPos - 8+1] + primitiveData[dataPos - 8+3] >> 1;
				hasFocus = true;
			}
		}
		primitiveCount++;
	}
	/**
	 * Sorts the keys, then regroups type 6 entries. From a type 6 entry on, later type 6 entries
	 * are collected until a type 2 entry appears. The collected entries are then rotated to just
	 * after it, keeping their order: types 6,3,6,2 become 3,2,6,6. A group with no later type 2
	 * stays where it is.
	 */
	public static void sortPrimitives() {
		int count = primitiveCount;
		DataReader.sortLongs(sortKeys, 0, count - 1);
		boolean inGroup = false;
		int groupCount = 0;
		int k=0;
		for (int i = 0; i < count; i++) {
			// low bits of the key hold the primitive number; each entry spans 8 ints
			int index=(int)sortKeys[i] << 3;
			int type = primitiveData[index + 6];
			if (inGroup) {
				if (type == 2) {
					groupCount++;
				} else if (type == 6) {
					cullStack[k] = i; k++;
				} if (groupCount > 0 || i == count - 1 && groupCount > 0) {
					for (int j = k - 1; j >= 0; j--) {
						int startIdx = cullStack[j];
						int endIdx = i - (k - j - 1);
						long temp = sortKeys[startIdx];
						for (int ia = startIdx; ia < endIdx; ia++) {
							sortKeys[ia] = sortKeys[ia + 1];
						}
						sortKeys[endIdx] = temp;
					}
					inGroup = false; groupCount = 0; k = 0;
				}
			} else if (type == 6) {
				inGroup = true; groupCount = 0;
				k = 0;cullStack[k] = i;
				k++;
			}
		}
	}
	/**
	 * Builds a quad from the ends getSegment(segment) and getSegment(segment-1); carDelta and
	 * sideDelta run across each end. With followEnabled, two bands go beyond each side: fill
	 * colour to 2^shiftA, line colour to 2^shiftB. Even segments add a stripe around the track
	 * points. Each offset divides by an edge length, so an edge's two points must differ.
	 */
	protected void renderSegment(int segment){
		// -1 % 2 is -1, so segment -1 takes the odd colours.
		int segColor = segment % 2 == 0 ? evenSegmentColor : oddSegmentColor;
		sceneMap.getSegment(segment, carAhead, aheadPos);
		sceneMap.getSegment(segment-1, sidePos, sideFar);
		inCamera=false;
		carDelta.copyFrom(carAhead.subtract(aheadPos));
		sideDelta.copyFrom(sidePos.subtract(sideFar));
		long carLen=carDelta.length();
		long sideLen=sideDelta.length();
		if(followEnabled){
			int m=shiftA,n=shiftB;
			shadeA1.set(carAhead.coordX+(carDelta.coordX<<m)/carLen,
					carAhead.coordY+(carDelta.coordY<<m)/carLen,
					carAhead.coordZ+(carDelta.coordZ<<m)/carLen);
			shadeA2.set(carAhead.coordX+(carDelta.coordX<<n)/carLen,
					carAhead.coordY+(carDelta.coordY<<n)/carLen,
					carAhead.coordZ+(carDelta.coordZ<<n)/carLen);
			edgeA1.set(aheadPos.coordX-(carDelta.coordX<<m)/carLen,
					aheadPos.coordY-(carDelta.coordY<<m)/carLen,
					aheadPos.coordZ-(carDelta.coordZ<<m)/carLen);
			edgeB1.set(aheadPos.coordX-(carDelta.coordX<<n)/carLen,
					aheadPos.coordY-(carDelta.coordY<<n)/carLen,
					aheadPos.coordZ-(carDelta.coordZ<<n)/carLen);
			shadeB1.set(sidePos.coordX+(sideDelta.coordX<<m)/sideLen,
					sidePos.coordY+(sideDelta.coordY<<m)/sideLen,
					sidePos.coordZ+(sideDelta.coordZ<<m)/sideLen);
			shadeB2.set(sidePos.coordX+(sideDelta.coordX<<n)/sideLen,
					sidePos.coordY+(sideDelta.coordY<<n)/sideLen,
					sidePos.coordZ+(sideDelta.coordZ<<n)/sideLen);
			edgeA2.set(sideFar.coordX-(sideDelta.coordX<<m)/sideLen,
					sideFar.coordY-(sideDelta.coordY<<m)/sideLen,
					sideFar.coordZ-(sideDelta.coordZ<<m)/sideLen);
			edgeB2.set(sideFar.coordX-(sideDelta.coordX<<n)/sideLen,
					sideFar.coordY-(sideDelta.coordY<<n)/sideLen,
					sideFar.coordZ-(sideDelta.coordZ<<n)/sideLen);
			int m1,m2;
			if(segment % 2 == 0){
				m1=evenFillColor;m2=evenLineColor;
			}else{
				m1=oddFillColor;m2=oddLineColor;
			}
			triangleScratch.setColor(m1);
			triangleScratch.setVertices(carAhead, sidePos, shadeA1);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sidePos, shadeB1, shadeA1);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sideFar, aheadPos, edgeA1);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sideFar, edgeA1, edgeA2);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setColor(m2);
			triangleScratch.setVertices(shadeA1, shadeB1, shadeB2);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(shadeB2, shadeA2, shadeA1);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(edgeB1, edgeB2, edgeA2);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(edgeB1, edgeA2, edgeA1);
			renderTriangle(triangleScratch,sceneMap);
		}
		boolean evenSegment=(segment%2==0);
		if(followEnabled && evenSegment){
			sceneMap.getPoint(segment, carPosB);
			sceneMap.getPoint(segment-1, carPosC);
			sideShadeA.set(carPosB.coordX+(carDelta.coordX<<shiftC)/carLen,
					carPosB.coordY+(carDelta.coordY<<shiftC)/carLen,
					carPosB.coordZ+(carDelta.coordZ<<shiftC)/carLen);
			sideShadeC.set(carPosB.coordX-(carDelta.coordX<<shiftC)/carLen,
					carPosB.coordY-(carDelta.coordY<<shiftC)/carLen,
					carPosB.coordZ-(carDelta.coordZ<<shiftC)/carLen);
			sideShadeB.set(carPosC.coordX+(sideDelta.coordX<<shiftC)/sideLen,
					carPosC.coordY+(sideDelta.coordY<<shiftC)/sideLen,
					carPosC.coordZ+(sideDelta.coordZ<<shiftC)/sideLen);
			sideShadeD.set(carPosC.coordX-(sideDelta.coordX<<shiftC)/sideLen,
					carPosC.coordY-(sideDelta.coordY<<shiftC)/sideLen,
					carPosC.coordZ-(sideDelta.coordZ<<shiftC)/sideLen);
			triangleScratch.setColor(highlightColor);
			triangleScratch.setVertices(sideShadeA, sideShadeC, sideShadeB);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sideShadeB, sideShadeC, sideShadeD);
			renderTriangle(triangleScratch,sceneMap);
		}
		inCamera=true;
		triangleScratch.setColor(segColor);
		// On even segments the road is drawn as two halves beside the stripe. Each corner is
		// pushed 2^15 further along its own side edge, so the halves reach past the segment ends;
		// odd segments use one plain quad.
		if(followEnabled && evenSegment){
			int n=15;
			carDelta.copyFrom(aheadPos.subtract(sideFar));
			carLen=carDelta.length();
			sideDelta.copyFrom(carAhead.subtract(sidePos));
			sideLen=sideDelta.length();
			aheadPos.set(aheadPos.coordX+(carDelta.coordX<<n)/carLen,
					aheadPos.coordY+(carDelta.coordY<<n)/carLen,
					aheadPos.coordZ+(carDelta.coordZ<<n)/carLen);
			sideFar.set(sideFar.coordX-(carDelta.coordX<<n)/carLen,
					sideFar.coordY-(carDelta.coordY<<n)/carLen,
					sideFar.coordZ-(carDelta.coordZ<<n)/carLen);
			carAhead.set(carAhead.coordX+(sideDelta.coordX<<n)/sideLen,
					carAhead.coordY+(sideDelta.coordY<<n)/sideLen,
					carAhead.coordZ+(sideDelta.coordZ<<n)/sideLen);
			sidePos.set(sidePos.coordX-(sideDelta.coordX<<n)/sideLen,
					sidePos.coordY-(sideDelta.coordY<<n)/sideLen,
					sidePos.coordZ-(sideDelta.coordZ<<n)/sideLen);
			carDelta.copyFrom(sideShadeC.subtract(sideShadeD));
			carLen=carDelta.length();
			sideDelta.copyFrom(sideShadeA.subtract(sideShadeB));
			sideLen=sideDelta.length();
			sideShadeC.set(sideShadeC.coordX+(carDelta.coordX<<n)/carLen,
					sideShadeC.coordY+(carDelta.coordY<<n)/carLen,
					sideShadeC.coordZ+(carDelta.coordZ<<n)/carLen);
			sideShadeD.set(sideShadeD.coordX-(carDelta.coordX<<n)/carLen,
					sideShadeD.coordY-(carDelta.coordY<<n)/carLen,
					sideShadeD.coordZ-(carDelta.coordZ<<n)/carLen);
			sideShadeA.set(sideShadeA.coordX+(sideDelta.coordX<<n)/sideLen,
					sideShadeA.coordY+(sideDelta.coordY<<n)/sideLen,
					sideShadeA.coordZ+(sideDelta.coordZ<<n)/sideLen);
			sideShadeB.set(sideShadeB.coordX-(sideDelta.coordX<<n)/sideLen,
					sideShadeB.coordY-(sideDelta.coordY<<n)/sideLen,
					sideShadeB.coordZ-(sideDelta.coordZ<<n)/sideLen);
			triangleScratch.setVertices(sideShadeD, sideShadeC, aheadPos);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sideShadeD, aheadPos, sideFar);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sidePos, carAhead, sideShadeA);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sidePos, sideShadeA, sideShadeB);
			renderTriangle(triangleScratch,sceneMap);
		}else{
			triangleScratch.setVertices(sidePos, carAhead, aheadPos);
			renderTriangle(triangleScratch,sceneMap);
			triangleScratch.setVertices(sidePos, aheadPos, sideFar);
			renderTriangle(triangleScratch,sceneMap);
		}
		return;
	}
	/**
	 * Accepts types 5 and 6. The position is moved to camera space in carPos and dropped unless z
	 * is below -nearPlane and the projected centre has outcode 0. With a full buffer the sprite
	 * still takes a spriteList slot but gets no entry, so it is not drawn.
	 */
	public final void addSprite(AnimatedSprite sprite) {
		if (sprite==null || sprite.type != 5
				&& sprite.type != 6) {
			return;
		}
		carPos.copyFrom(sprite.position);
		rasterizer.transform(carPos);
		if (carPos.coordZ >= -Camera.nearPlane) {
			culledCount++;
			return;
		}
		rasterizer.transformVec4(vertexA, carPos);
		int outcode=Camera.computeOutcode(vertexA);
		if(outcode!=0 || spriteCount>=spriteList.length) return;
		spriteList[spriteCount]=sprite;
		if (dataPos < primitiveData.length) {
			primitiveData[dataPos++] = (int) ((vertexA.xComp + vertexA.wComp) * focalLength / vertexA.wComp - centerX);
			primitiveData[dataPos++] = (int) (centerY + screenHeight - (vertexA.yComp + vertexA.wComp) * focalLength / vertexA.wComp);
			dataPos += 3;
			primitiveData[dataPos++] = (int) (carPos.coordZ >> 8);
			primitiveData[dataPos++] = sprite.type;
			primitiveData[dataPos++] = spriteCount;
			long minZ = 65536L - (vertexA.zComp << 16) / vertexA.wComp;
			sortKeys[primitiveCount] = (minZ << 32) | primitiveCount;
			primitiveCount++;
		}
		spriteCount++;
		return;
	}
	/**
	 * Draws entries in sorted key order, so later entries cover earlier ones. Triangles of type 0
	 * to 4 are skipped when their bounding box lies wholly off screen. Each sprite clears b, so
	 * the next triangle sets the full-screen clip again.
	 */
	protected static void drawPrimitives(Graphics g) {
		int i=primitiveCount,j=0;
		int idx;
		int type;
		int color;
		boolean b=false;
		for (int m = 0; m < i; m++) {
			int minX,minY,maxX,maxY;
			idx = (int)sortKeys[m] << 3;
			type = primitiveData[idx + 6];
			color = primitiveData[idx + 7];
			if(type<=4){
				g.setColor(color);
				if(!b){
					g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
					b=true;
				}
				if(primitiveData[idx]<primitiveData[idx + 2]){
					minX=primitiveData[idx];
					maxX=primitiveData[idx + 2];
				}
				else{
					minX=primitiveData[idx + 2];
					maxX=primitiveData[idx];
				}
				if(minX>primitiveData[idx + 4]) minX=primitiveData[idx + 4];
				if(maxX<primitiveData[idx + 4]) maxX=primitiveData[idx + 4];
				if(primitiveData[idx + 1]<primitiveData[idx + 3]){
					minY=primitiveData[idx + 1];
					maxY=primitiveData[idx + 3];
				}
				else{
					minY=primitiveData[idx + 3];
					maxY=primitiveData[idx + 1];
				}
				if(minY>primitiveData[idx + 5]) minY=primitiveData[idx + 5];
				if(maxY<primitiveData[idx + 5]) maxY=primitiveData[idx + 5];
				if (maxX < 0 ||  minX > DataReader.screenWidth ||
					maxY < 0 || minY > DataReader.screenHeight){
					continue;
				}
				g.fillTriangle(primitiveData[idx],
						primitiveData[idx + 1],
						primitiveData[idx + 2],
						primitiveData[idx + 3],
						primitiveData[idx + 4],
						primitiveData[idx + 5]);
			}else if(type==5 || type==6){
				b=false;
				AnimatedSprite sprite=spriteList[color];
				sprite.paint(g, primitiveData[idx], primitiveData[idx + 1],
						primitiveData[idx + 5]);
			}
		}
		return;
	}
	/**
	 * Releases the camera and meshes and clears the shared buffers, which prepareFrame would
	 * reallocate. meshes, ballPos, cameraPos and cameraMatrix stay null on this instance, so a
	 * later level needs a new TrackRenderer.
	 */
	public void dispose(){
		if(rasterizer!=null){
			rasterizer.release();
			rasterizer=null;
		}
		if(meshes!=null){
			for(int i=0;i<meshes.size();i++){
				Mesh e=(Mesh)meshes.elementAt(i);
				e.unload();
			}
			meshes.removeAllElements();
			meshes=null;
		}
		if(nodes!=null){
			nodes.clear();
		}
		deferredItems.removeAllElements();
		nodes.startCursor=null;
		nodes.endCursor=null;
		sceneMap=null;
		primitiveData=null;
		sortKeys=null;
		ballPos=null;
		cameraPos=null;
		cameraMatrix=null;
		target=null;
		if(triangleScratch!=null){
			triangleScratch.clear();
			triangleScratch=null;
		}
		if(spriteList!=null){
			for(int i=0;i<spriteList.length;i++)
			{
				spriteList[i]=null;
			}
		}
	}
}
