package PA;

public class Utils {
	/* only reports the file name for now */
	public static void SubirAudio(int pat, int msg, String fileName){
		System.out.println("Subir audio " + fileName);
	}

	public static void DescargarAudio(){
		
	}
}
