/*
 * Collects SQL statements and their bound parameters in nested Vectors: params holds one Vector
 * per 1-based sqlIndex, whose slot 0 is the SQL token and whose later slots are entries made by
 * addParam. The class acts both as this container and, through the private constructor, as a
 * single parameter entry.
 */
package panacea.common;

import java.util.Vector;

public class ParamHolder {
	private Vector params = new Vector();
	private int paramIndex;
	private Object paramObject = null;
	private String dataType = null;

	
	public ParamHolder(){
	}
	
	/**
	 * Returns the paramIndex.
	 * @return int
	 */
	public int getParamIndex() {
		return paramIndex;
	}

	/**
	 * Returns the paramObject.
	 * @return Object
	 */
	public Object getParamObject() {
		return paramObject;
	}

	/**
	 * Returns the dataType.
	 * @return String
	 */
	public String getDataType() {
		return dataType;
	}

	private ParamHolder(int paramIndex, Object paramObject, String dataType){
		this.paramIndex = paramIndex;
		this.paramObject = paramObject;
		this.dataType = dataType;
	}
	
	public void setSQLToken(int sqlIndex, String SQLToken){
		// Vector.add inserts and shifts later entries, so sqlIndex must be from 1 to size+1.
		params.add(sqlIndex - 1, new Vector());
		((Vector) params.get(sqlIndex - 1)).add(0,SQLToken);
	}
	
	public void setSQLToken(int sqlIndex,ParamHolder paramHolder){
		params.add(sqlIndex - 1, new Vector());
		((Vector) params.get(sqlIndex -1)).add(0,paramHolder);
	}

	/**
	 * setSQLToken must run first for this sqlIndex; the token sits in slot 0, so paramIndex 0
	 * would insert before it.
	 */
	public void addParam(int sqlIndex, int paramIndex, Object paramObject, String dataType){
		ParamHolder p = new ParamHolder(paramIndex, paramObject, dataType);
		((Vector) params.get(sqlIndex - 1)).add(paramIndex,p);
		System.out.println("params size: " + ((Vector)params.get(sqlIndex - 1)).size());
	}

	public ParamHolder getParamHolder(int paramIndex, Object paramObject, String dataType){
		return new ParamHolder(paramIndex, paramObject, dataType);
	}

	public Vector getParams(){
		return params;
	}

	public void clearParams(){
		// Replaces the Vector rather than emptying it.
		params = new Vector();
	}
}
