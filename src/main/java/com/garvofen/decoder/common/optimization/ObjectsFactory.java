/*
 * Pools objects made once by init: slots below objectsInUse hold objects handed out and the rest
 * hold free ones. getObject takes the first free slot, and freeObject swaps the released object
 * with the last used one, so each object's factory index always equals its slot.
 */
package com.garvofen.decoder.common.optimization;

public abstract class ObjectsFactory {
	public FactoryObject objects[];
	protected int objectsInUse;
	
	
	protected void init(int maxObjectsNumber){
		objects=new FactoryObject[maxObjectsNumber];
		for (int i=0;i<objects.length;i++){
			objects[i]=getNewObjectInstance(i);
		}
	}
	
	protected abstract FactoryObject getNewObjectInstance(int factoryIndex);
		
	public void reset(){
		objectsInUse=0;
	}
	
	public int getObjectsInUse(){
		return objectsInUse;
	}
	
	protected FactoryObject getObject(){
		try{
			FactoryObject takenObject=objects[objectsInUse];
			objectsInUse++;
			return takenObject;
		}
		catch (ArrayIndexOutOfBoundsException e){
			throw new IllegalStateException("Factory does not have free objects.");
		}
	}
	
	/**
	 * obj must be one currently in use. For example, with 3 in use, freeing the object in slot 0
	 * moves slot 2's object into slot 0 and puts obj in slot 2, leaving 2 in use.
	 */
	protected void freeObject(FactoryObject obj){
		try{
			objectsInUse--;
			int objectFactoryIndex=obj.getFactoryIndex();
			
			FactoryObject lastFactoryObject;
			lastFactoryObject=objects[objectsInUse];
			
			lastFactoryObject.setFactoryIndex(objectFactoryIndex);
			objects[objectFactoryIndex]=lastFactoryObject;
			
			obj.setFactoryIndex(objectsInUse);
			objects[objectsInUse]=obj;
		}
		catch (ArrayIndexOutOfBoundsException e){
			objectsInUse++;
			throw new IllegalStateException("All objects have been released.");
		}
	}

}
