/*
 * A Session is itself a pooled object that records each object it borrows from a shared factory,
 * so free() can return them all at once. Its factory index is kept current by the factory's swaps.
 */
package com.garvofen.decoder.common.optimization;

public class Session implements FactoryObject {
	protected int load;
	protected FactoryObject allocatedObjects[];
	protected ObjectsFactory objectSource;
	protected int factoryIndex;
	
	protected void init(int factoryIndex,int sessionMaxObjectsNumber,ObjectsFactory objectSource){
		allocatedObjects=new FactoryObject[sessionMaxObjectsNumber];
		setFactoryIndex(factoryIndex);
		this.objectSource=objectSource;
	}

	protected FactoryObject getObject(){
		FactoryObject getObj=null;
		try{
			getObj= objectSource.getObject();
			allocatedObjects[load]=getObj;
			load++;
			return getObj;
		}
		catch (ArrayIndexOutOfBoundsException e){
			if (getObj!=null){
				objectSource.freeObject(getObj);
			}
			throw new IllegalStateException("Session is overloaded...");
		}
	}
	
	public void free(){
		for (int i=0;i<load;i++){
			objectSource.freeObject(allocatedObjects[i]);
		}
		load=0;
	}
	
	protected void reset(){
		load=0;
	}

	public int getFactoryIndex() {
		return factoryIndex;
	}

	public void setFactoryIndex(int factoryIndex) {
		this.factoryIndex=factoryIndex;
	}
}
