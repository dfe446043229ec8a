/**
 * Links nodes into a tree through parent and first-child pointers and doubly linked sibling
 * pointers; each node keeps a position and rotation relative to its parent. updateWorld walks the
 * tree top down, composing each parent's world transform into a child's world position and
 * rotation before descending, and then calls visit on the node. computeWorldPosition and
 * computeWorldRotation get the same values on demand by walking up the parent chain instead.
 */
public class SceneNode
{ 
   public Vector3 position ;
   public Quaternion rotation ;
   public Vector3      worldPosition ;
   public Quaternion      worldRotation ;
   public SceneNode parent       = null;
   public SceneNode firstChild   = null;
   public SceneNode nextSibling  = null;
   public SceneNode prevSibling  = null;




   public SceneNode()
   {
      super();

      position = new Vector3();
      rotation = new Quaternion();
      worldPosition = new Vector3();
      worldRotation = new Quaternion();
      parent       = null;
      firstChild   = null;
      nextSibling  = null;
      prevSibling  = null;
   }


   public SceneNode(Vector3 p, Quaternion r)
   {

      position = new Vector3();
      rotation = new Quaternion();
      worldPosition = new Vector3();
      worldRotation = new Quaternion();

      position.copyFrom(p);
      rotation.copyFrom(r);

      parent = null;
      firstChild  = null;
      nextSibling = null;
      prevSibling = null;
   }



   /**
    * Relinks the neighbours around this node; a first child hands parent.firstChild to its next
    * sibling. The node's own parent and sibling fields are left as they were, so addChild
    * overwrites them right after.
    */
   public void unlink()
   {
      if (prevSibling==null)
      {
	 if (parent!=null)
         {
	    parent.firstChild = nextSibling;
	    if (nextSibling!=null)
	       nextSibling.prevSibling = null;
	 }
      }
      else
      {
	 if (nextSibling!=null)
	    nextSibling.prevSibling = prevSibling;
	 prevSibling.nextSibling = nextSibling;
      }
   }

   public void visit(TriangleQueue queue,Projection projection,int clipCode)
   {
   }

   public void addChild(SceneNode node)
   {

      // cut the node from
      // its current position
      node.unlink();
      // New children go to the front of the list, so siblings are visited newest first.
      if (firstChild!=null)
         firstChild.prevSibling = node;
      node.prevSibling=null;
      node.nextSibling=firstChild;
      node.parent=this;
      firstChild=node;
   }

   public void computeWorldPosition(Vector3 to)
   {
      to.copyFrom(getPosition());;
      SceneNode parent = getParent();
	
      // Each step moves the point into the parent's frame: rotate it by the parent's rotation,
      // then add the parent's position. A node at (1,0,0) under an unrotated parent at (0,5,0)
      // ends at (1,5,0).
      while (parent!=null)
      {
	 to.rotate(parent.getRotation()); 
	 to.add(parent.getPosition());
         parent = parent.getParent();
      }
   }

   public void computeWorldRotation(Quaternion to)
   {
      to.copyFrom(getRotation());

      SceneNode _parent = getParent();
      while (_parent!=null)
      {
         // multiplyBy puts the parent on the left, so the result is root * ... * parent * local.
         to.multiplyBy(_parent.getRotation());
         _parent = _parent.getParent();
      }
   }


   public final void setPosition(float  x,
                                 float  y,
				 float  z)
   {
      position.set(x,y,z);
      
    
   }


   public final void setPosition(Vector3 p)
   {
      position.copyFrom(p);
     
   }


   public final void setRotation(Quaternion r)
   {
      rotation.copyFrom(r);
   }


   public final SceneNode getFirstChild()
   {
      return firstChild;
   }


   public final Vector3 getPosition()
   {
      return position;
   }


   public final Quaternion getRotation()
   {
      return rotation;
   }


   public final SceneNode getNextSibling()
   {
      return nextSibling;
   }


   public final SceneNode getParent()
   {
      return parent;
   }


   public final SceneNode getPrevSibling()
   {
      return prevSibling;
   }




   public final Vector3 getWorldPosition()
   {
      return worldPosition;
   }


   public final Quaternion getWorldRotation()
   {
      return worldRotation;
   }




   public void updateWorld(Vector3 parent_world_position,
                            Quaternion parent_world_rotation)
   {
   
	  worldPosition.copyFrom(getPosition());
	  worldPosition.rotate(parent_world_rotation);
	  worldPosition.add(parent_world_position);
      worldRotation.copyFrom(rotation);
 
	  worldRotation.multiplyBy(parent_world_rotation);
	 
	  SceneNode child = getFirstChild();
          while (child!=null)
	  {
		  child.updateWorld(worldPosition,worldRotation);
		  child = child.getNextSibling();
	  }
	  // Runs after the whole subtree has been updated, always with clip code 0.
	  visit(RenderPipeline.current.getTriangleQueue(),RenderPipeline.activeProjection,0);
   }
}
